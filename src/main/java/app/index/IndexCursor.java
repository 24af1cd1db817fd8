package app.index;

import app.util.Cursor;
import app.util.IntTree;
import app.util.ReadAheadStream;

/*
 * The intent of this class is to store everything needed
 * to iterate through a search process.
 */
public final class IndexCursor {

  /**
   * Ends the search; set by advance when the source is exhausted or yields a null value.
   */
  boolean done = false;

  // contains the values we are looking for
  private Cursor source;

  // current key to look for
  IntKey current = null;

  // number of the index file currently open
  int position;

  // base name of the index files
  String indexName;

  // the file
  ReadAheadStream stream;
  
  // collects the output
  public IntTree output;

  // Key depth
  int depth;

  /*
   * You create a IndexCursor by supplying:
   *
   *   stream     The ReadAheadStream to read data from. When
   *              the class is created we assume the stream is
   *              pointing to the rootnode ... i.e. the file
   *              has been positioned with seekTo!
   *   source     Cursor with the values we should search for
   *   keysDepth  The depth, that is e.g. the number of pointers at each node
   *   indexName  Which index we should search
   *
   */

  public IndexCursor(ReadAheadStream stream, 
                     Cursor             source, 
                     int                keysDepth, 
                     String             indexName) {
    
    this.done = false;
    this.stream = stream;
    this.source = source;
    
    // Primes current with the first value. With an empty source, current stays null.
    if (this.source.hasNext())
      current = new IntKey((Integer)this.source.next());

    output = new IntTree();        
    depth = keysDepth;
    // The stream starts as file 0. position must always name the file the stream has open, since
    // switchFile only reopens when the numbers differ.
    position = 0;
    this.indexName = indexName;
  }

  // this function move the IndexCursor to the next element in the Cursor
  final void advance() {
    // Cleared first so that once done is set, no old key is left behind.
    current = null;
    
    // if no more elements we are done
    if (!source.hasNext()) {
      done = true;
      return;
    }        
    else    
      source.next();
                    
    // A null value ends the search, the same as an exhausted source.
    if (source.value() != null)
      current = new IntKey((Integer)source.value());

    // no value means we are done
    if (current == null) {
      done = true;
      return;
    }    
  } 
}
