/*
 * Tree node holding an int key, a value and left and right child links.
 */
package app.util;

final class IntNode {

    int key;
    Object value;

    IntNode left;
    IntNode right;

    IntNode(int key, Object value, IntNode left, IntNode right) {
        this.key = key;
        this.value = value;
        this.left = null;
        this.right = null;
    }
}
