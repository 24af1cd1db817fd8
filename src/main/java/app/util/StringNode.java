/*
 * Node for StringTreeMap: a string key, a value, child links, and a height starting at 0.
 */
package app.util;

final class StringNode {

    String key;
    Object value;
    StringNode left;
    StringNode right;
    int height;

    StringNode(String key, Object value, StringNode left, StringNode right) {
        this.key = key;
        this.value = value;
        this.left = null;
        this.right = null;
        this.height = 0;
    }
}
