/*
 * Searches an on-disk tree of pages spread over files named indexName-N, where each positive link
 * packs a file number and an offset that CacheFiles splits into high and low bits. countMatches
 * gathers prefix matches up to a limit, traverse finds one exact key, and search merges a whole
 * cursor of keys into the tree in one pass. Each reads a page, walks its keys and recurses into
 * child pages. switchFile first moves the stream to the child's file and offset, closing the old
 * stream when the file changes. Matches go into an IntTree keyed by a node's first pointer.
 */
package app.index;

import app.util.ByteBuffer;
import app.util.CacheFiles;
import app.util.IntTree;
import app.util.ReadAheadStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IndexSearcher {
  /**
   * Passed to every page parse: 0 reads string keys, any other value reads int keys.
   */
  public int keyType;

  public IndexSearcher(int pageSize) {
    keyType = 0;
  }
  
  // Counts the matches
  public final int countMatches(ReadAheadStream stream, 
                                KeyComparator   key, 
                                IntTree         output, 
                                int             depth,
                                int             maxHits, 
                                int             position, 
                                String          indexName) throws IOException {
    // The result packs hits into the low 24 bits and the file number above them; e.g. 5 hits in
    // file 2 return 5 + (2 << 24).
    int hits   = 0;
    int count  = 0;
    boolean done = false;
    int nItems = 0;
    ByteBuffer buffer = new ByteBuffer();
    IndexPage node;
    // we mark the stream so that we can come back if required
    stream.mark(8192);
    buffer.readFrom(stream, 2);
    // The short is the page's total length including its own 2 bytes, so a 100-byte page reads 98
    // more.
    nItems = buffer.readShort();
    buffer.readFrom(stream, nItems-2);
    node = new IndexPage(buffer, depth, keyType);

    // walk the page and follow the links of the matching nodes
    while (!done) {
      // The search key sorts below this key, so matches can only lie under the link to its left;
      // descend there and stop scanning this page.
      if ((node.nodes[count] != null) && (key.comparePrefix(node.nodes[count].getKey()) < 0)) {
        done = true;
        if (node.links[count] > 0) {
          int res  = node.links[count];
          stream   = switchFile(stream, 
                                indexName, 
                                position, 
                                CacheFiles.getHighBits(res), 
                                CacheFiles.getLowBits(res));
          position = CacheFiles.getHighBits(res);
          // Mask out the file number
          hits += countMatches(stream, 
                               key, 
                               output, 
                               depth, 
                               maxHits - hits, 
                               position, 
                               indexName) & 0xFFFFFF;
          // The child got only maxHits - hits, e.g. 6 when maxHits is 10 and 4 were found, so
          // reaching the limit ends the search at every level.
          if (hits >= maxHits) 
            return hits + (position << 24);          	  
        }       	
      }
      else if ((node.nodes[count] != null) && (key.comparePrefix(node.nodes[count].getKey()) == 0)) {
        // Scanning goes on after a match because keys to its left and after it can share the
        // prefix, e.g. for "ab" both "abc" and "abd".
        output.put(node.nodes[count].pointers[0], node.nodes[count].pointers);
        hits++;
        if (hits >= maxHits) 
          return hits + (position << 24);
        
        if (node.links[count] > 0) {
          int res  = node.links[count];
          stream   = switchFile(stream, 
                                indexName, 
                                position, 
                                CacheFiles.getHighBits(res), 
                                CacheFiles.getLowBits(res));
          // position now names the linked page's file; found's high bits give the file the
          // recursion finished in.
          position = CacheFiles.getHighBits(res);
          int found = countMatches(stream, 
                               key, 
                               output, 
                               depth,
                               maxHits - hits, 
                               position, 
                               indexName);
          // Mask out the file number
          hits += found & 0xFFFFFF;
          if (hits >= maxHits)
            return hits + (position << 24);
          // the recursion left the stream in another file and closed this one: reopen it for the next links
          if ((found >>> 24) != position)
            stream = switchFile(stream, indexName, found >>> 24, position, 0);
        }
        // If this was the last key, nodes[count] is now the null slot and the final branch takes
        // the right-most link.
        count++;
      }
      else if (count < node.count - 1) {
        count++;
      }
      else {
        done = true;
        // past the last key (it matched), or above it: follow the right-hand link
        if ((node.nodes[count] == null) || (key.comparePrefix(node.nodes[count].getKey()) > 0)) {
          if (node.nodes[count] != null)
            count++;
          // count equals node.count here, so this is the right-most of the count + 1 links; an
          // empty page follows links[0].
          if (count <= node.count) {
            if (node.links[count] > 0) {
              int res = node.links[count];
              stream   = switchFile(stream, 
                                    indexName, 
                                    position, 
                                    CacheFiles.getHighBits(res), 
                                    CacheFiles.getLowBits(res));
              position = CacheFiles.getHighBits(res);
              // Mask out the file number
              hits += countMatches(stream, 
                                   key, 
                                   output, 
                                   depth, 
                                   maxHits - hits, 
                                   position, 
                                   indexName) & 0xFFFFFF;
              if (hits >= maxHits)
                return hits + (position << 24);
            }
          }
        }
      }
    }
    // hit count in the lower 24 bits, file number in the upper bits
    return hits + (position << 24);
  }

  /**
   * Looks up one exact key with compareKey, recording the first equal node and descending at most
   * once per page, so only one path down the tree is read.
   */
  public final void traverse(ReadAheadStream stream, 
                             KeyComparator   key, 
                             IntTree         output, 
                             int             depth, 
                             int             position,
                             String          indexName) throws IOException {
    int count  = 0;
    boolean done  = false;
    boolean found = false;
    int nItems = 0;
    ByteBuffer buffer = new ByteBuffer();
    IndexPage node;

    stream.mark(8192);
    buffer.readFrom(stream, 2);
    nItems = buffer.readShort();
    buffer.readFrom(stream, nItems - 2);
    node = new IndexPage(buffer, depth, keyType);
       
    // walk the page until the key is found or passed
    while (!done && !found) {
      
      if ((node.nodes[count] != null) && (key.compareKey(node.nodes[count]) < 0)) {
        done = true;
        if (node.links[count] > 0) {
          int res  = node.links[count];
          stream   = switchFile(stream, 
                                indexName, 
                                position, 
                                CacheFiles.getHighBits(res), 
                                CacheFiles.getLowBits(res));
          position = CacheFiles.getHighBits(res);
          traverse(stream, 
                   key, 
                   output, 
                   depth, 
                   position,
                   indexName);
        }        	
        continue;
      }  
      
      if ((node.nodes[count] != null) && (key.compareKey(node.nodes[count]) == 0)) {
        found = true;
        output.put(node.nodes[count].pointers[0], node.nodes[count].pointers);
        continue;
      }  
      
      if (count < node.count - 1) {
        count++;
        continue;
      }              
      
      // At the last key without a match, only a greater search key follows the right-most link
      // links[count + 1], e.g. links[4] in a 4-key page.
      done = true;
      if ((node.nodes[count] != null) && (key.compareKey(node.nodes[count]) > 0)) {
        if (count < node.count) {
          if (node.links[count + 1] <= 0)         
            continue;                    
          int res  = node.links[count + 1];
          stream   = switchFile(stream, 
                                indexName, 
                                position, 
                                CacheFiles.getHighBits(res), 
                                CacheFiles.getLowBits(res));
          position = CacheFiles.getHighBits(res);
          traverse(stream, 
                   key, 
                   output, 
                   depth, 
                   position,
                   indexName);
        }
      }              
    }
    // Each call, recursive ones included, closes the stream it ends with, so callers must not read
    // from that stream after traverse returns.
    stream.close();
  }

  /**
   * Merges the cursor's keys, expected in ascending order, with this page and its subtrees. Keys
   * below a node go to its left child first, smaller keys still left are skipped, an equal key is
   * recorded, and keys after the last node go to the right-most child. cursor.current must be set
   * on entry, and each level returns once the cursor is done.
   */
  public final void search(IndexCursor cursor) throws IOException {    
    boolean followLink;
    boolean endOfPage = false;
    boolean lastNode = false;
    
    int node_index = 0;

    ByteBuffer buffer = new ByteBuffer();

    // mark the start of the page
    cursor.stream.mark(8192);

    buffer.readFrom(cursor.stream, 2);

    int nItems = buffer.readShort();        

    buffer.readFrom(cursor.stream, nItems - 2);

    IndexPage node = new IndexPage(buffer, cursor.depth, keyType);

    // While we still have items to look for and we did not reach
    // the end of the page
    while ((!cursor.done) && (!endOfPage)) {
      if (node.nodes[node_index] == null) {                
        endOfPage = true;
      }
      else {
        followLink = false;        
        // The left link is taken only when the key lies between the previous key and this one, or
        // before the first key; at index 0 nodes[node_index - 1] is never read, since either the
        // first test holds or the compare < 0 test fails first.
        if ((node.links[node_index] >= 0)                                                                                              &&                                  
             ( (node_index == 0 && cursor.current.compareKey(node.nodes[node_index]) < 0)                                                                                  ||             
               (cursor.current.compareKey(node.nodes[node_index]) < 0)                   && 
               (cursor.current.compareKey(node.nodes[node_index - 1]) > 0) ) ) {
          followLink = true;                   
        }        

        if (followLink) {
          visitNode(node, node_index, cursor);
          // The recursive search may use up the cursor; done set at any depth unwinds every level.
          if (cursor.done)
            return; 
        }

        // test if the current key is smaller than the one in the file we move to the next key.
        int res = cursor.current.compareKey(node.nodes[node_index]);

        while (res < 0) {
          cursor.advance();
          if (cursor.done) {            
            return;
          }          
          res = cursor.current.compareKey(node.nodes[node_index]);
        }

        // if the same put it in the result list, then get the next key in the input list.
        if (res == 0) {           
          cursor.output.put((node.nodes[node_index]).pointers[0], (node.nodes[node_index]).pointers);
          cursor.advance();
          if (cursor.done) {                
            return;
          }              
        } 

        // A null next slot means node_index is count - 1; e.g. with 3 keys, index 2 then visits
        // links[3], the right-most child.
        if (node_index == node.count) {
          lastNode = true;
        }
        else {
          lastNode = (node.nodes[node_index + 1] == null);        	
        }

        if (lastNode) {
          visitNode(node, node_index+1, cursor);
        }        
        node_index++;
      }
    }
  }

  /**
   * Descends only through a positive link: it moves the cursor's stream to the child's file and
   * offset, records that file in cursor.position for later switches, and continues the merge
   * there.
   */
  private void visitNode(IndexPage node, int node_index, IndexCursor cursor) throws IOException {    
    if (node.links[node_index] > 0) {
      int highBits = CacheFiles.getHighBits(node.links[node_index]);
      int lowBits  = CacheFiles.getLowBits(node.links[node_index]);
      cursor.stream = switchFile(cursor.stream, 
                                 cursor.indexName, 
                                 cursor.position, 
                                 highBits,  
                                 lowBits);
      cursor.position = highBits;
      search(cursor);
    }
  }

  // used to switch between different index file
  private static ReadAheadStream switchFile(ReadAheadStream stream, 
                                            String          indexName, 
                                            int             oldFile, 
                                            int             newFile,
                                            int             offset) throws IOException {
    // A file is reopened only when its number changes, e.g. index "idx" and file 2 open "idx-2";
    // the old stream is closed, so callers must use the returned one.
    if (oldFile != newFile) {            
      stream.close();        
      InputStream ins = CacheFiles.openStream(indexName+"-"+newFile);
      if (ins == null)
        System.out.println("Could not open indexfile : " + indexName + "-" + newFile); 
      DataInputStream istream   = new DataInputStream(ins);
      ReadAheadStream ra_stream = new ReadAheadStream(istream);
      stream = ra_stream;
    }  
    // Within one file the same stream is just moved to the page offset and marked there.
    stream.seekTo(offset);
    stream.mark(8192);
    return stream;                
  }
}
