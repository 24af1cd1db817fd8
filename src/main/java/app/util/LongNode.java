/*
 * Node for LongTree: a long key, a value, child links, and a height that starts at 0 for a leaf.
 */
package app.util;

final class LongNode {

    long key;
    Object value;
    LongNode left;
    LongNode right;
    int height;

    LongNode(long key, Object value, LongNode left, LongNode right) {
        this.key = key;
        this.value = value;
        this.left = null;
        this.right = null;
        this.height = 0;
    }
}
