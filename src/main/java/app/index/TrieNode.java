package app.index;

import app.log.Log;
import app.util.ByteBuffer;

import java.io.IOException;

/*
 * The search index is a trie stored on disk. A TrieNode is one entry
 * of an index page: its key (a StringKey or an int value) and its pointers.
 */

final class TrieNode {
  /**
   * Only one of key and value is set: string nodes use key with value -1, and integer nodes use
   * value with key null.
   */
  private KeyComparator key;
  private int value;
  int[] pointers;

  TrieNode(ByteBuffer buffer, int depth, int keyType) {
    key = null;
    value = -1;

    // Read one trie node from the buffer
    readNode(buffer, depth, keyType);
  }

  final int getValue() {
    return value;
  }

  /**
   * Integer nodes get a new IntKey on every call.
   */
  final KeyComparator getKey() {
    if (key != null)
      return key;
    else
      return new IntKey(value);
  }

  // reads the next trienode from the buffer into key or value and pointers
  private void readNode(ByteBuffer buffer, int depth, int keyType) {
    /*
     * Reads one node of the trie. For string keys the data looks like this:
     *
     *    length of key | pointers      | key
     *   (unsigned byte)  (depth ints)    (UTF-8 bytes)
     *
     * For integer keys:
     *
     *    value | pointers
     *   (int)    (depth ints)
     *
     * The pointers are read into "pointers[]"
     */

    value = -1;
    key = null;
    int longs;

    // keyType 0 means string keys; any other value means integer keys.
    if (keyType == 0) {                
      // String keys
      short length = (short)buffer.readUnsignedByte();
      longs = depth;
      pointers = new int[longs];
      // The pointers come before the key bytes, matching the layout above. The searchers use
      // pointers[0] as the output key.
      for (int i = 0; i < longs; i++)
        pointers[i] = buffer.readInt();
      byte[] bytes = buffer.readBytes(length);
      
      try {          
        // UTF-8 is always supported, so the catch should not run. If it did, key would stay null
        // and getKey would return IntKey(-1).
        key = new StringKey(new String(bytes, "UTF-8"));
      }
      catch (IOException e) {
        Log.error("Exception "+e.getMessage());
      }
    }
    else {      
      // Integer keys
      value = buffer.readInt();
      longs = depth;
      pointers = new int[longs];
      for (int i = 0; i < longs; i++)
        pointers[i] = buffer.readInt();
    }
  }
}
