/*
 * One parsed index page: count keys in nodes, flanked by count + 1 child links, read from a buffer
 * whose first byte is count.
 */
package app.index;

import app.util.ByteBuffer;

final class IndexPage {
  TrieNode[] nodes;
  int[] links;
  int count = 0;

  IndexPage(int pageSize, IndexPage newNode) {
    nodes = new TrieNode[2 * pageSize - 1];
    links = new int[2 * pageSize];           
  }

  IndexPage(ByteBuffer buffer, int depth, int keyType) {               
    readNodes( buffer, depth, keyType );        
  }
  
  private void readNodes(ByteBuffer buffer, int depth, int keyType) {
    this.count = buffer.readUnsignedByte();
    // one extra link
    links = new int[this.count + 1];
    // The extra nodes slot stays null and marks the end of the page for the searchers.
    nodes = new TrieNode[this.count + 1];
    
    for (int i = 0; i < this.count + 1; i++) {
      links[i] = buffer.readInt();
    }
    for (int i = 0; i < this.count; i++) {
      nodes[i] = new TrieNode(buffer, depth, keyType);
    }        
  }
}
