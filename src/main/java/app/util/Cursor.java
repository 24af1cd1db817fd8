/*
 * Iteration contract; in the tree iterators here, value and key read the last entry returned.
 */
package app.util;

public interface Cursor {

    public boolean hasNext();

    public Object next();

    public Object value();

    public Object key();
}
