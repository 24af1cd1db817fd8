/*
 * Integer search key compared with another IntKey or with a TrieNode's int value; both comparisons
 * take the same plain difference.
 */
package app.index;

public final class IntKey implements KeyComparator  {
  private int key;
  
  public IntKey(int key) {          
    this.key = key;
  }
  
  public final int compareKey(Object object) {        
    int key;
    
    if (object instanceof TrieNode) 
      key  = ((TrieNode) object).getValue(); 
    else 
      key  = ((IntKey) object).key;
            
    // The sign gives the order: key 7 against 10 yields -3.
    return this.key - key;
  }
  
  public final int comparePrefix(Object object) {        
    int key;
    if (object instanceof TrieNode)
      key  = ((TrieNode) object).getValue(); 
    else
      key  = ((IntKey) object).key;
    return this.key - key;
  }
}
