/*
 * Tree node holding an int key, a value, two children and a height.
 */
package app.util;

final class Node {
	int key;
	Object value;
	Node left;
	Node right;
	int height;

	Node(int key, Object value, Node left, Node right) {
		this.key = key;
		this.value = value;
		this.left = null;
		this.right = null;
		this.height = 0;
	}
}
