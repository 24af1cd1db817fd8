/*
 * String search key: compareKey orders whole strings, while comparePrefix compares against the
 * other key cut to this key's length.
 */
package app.index;

public final class StringKey implements KeyComparator {
  private String key;

  public StringKey(String key) {
    this.key = key;
  }  

  public final int compareKey(Object object) {
    if (object instanceof TrieNode) 
      object = ((TrieNode)object).getKey();
    return key.compareTo(((StringKey)object).key);
  }  

  public final int comparePrefix(Object object) {
    int keyLen = key.length();
    int objLen = ((StringKey)object).key.length();
    if (objLen < keyLen) 
      keyLen = objLen;
    // E.g. "ab" against "abc" gives prefix "ab" and 0.
    String prefix = ((StringKey)object).key.substring(0, keyLen);
    return key.compareTo(prefix);
  }
}
