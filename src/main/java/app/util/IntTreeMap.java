package app.util;

import app.route.RouteNode;

// Unbalanced binary search tree keyed by int
public final class IntTreeMap {
	private IntNode root = null;

	/**
	 * A key that is already present keeps its old value; the new one is dropped.
	 */
	public final void put(int key, Object value) {
		root = insertNode(key, value, root);
	}

	/**
	 * The value must be a RouteNode whose cost equals key. On a collision both go up by one until
	 * a free key is found. For example, with 10 and 11 taken, cost 10 ends at key 12.
	 */
	public final void putChecked(int key, Object value) {
		root = insertCheckedNode(key, value, root);
	}
	
	public final void remove(int key) {
		this.root = this.removeNode(this.root, key);
	}
	//Function to delete a node with desired key.
	private IntNode removeNode(IntNode t, int key)
	{
		if (t != null) {
			if (t.key == key) {
				if (t.left == null || t.right == null)
					return (t.left == null) ? t.right : t.left;
				else {
					// Take over the largest node of the left subtree, then remove that one
					IntNode ref;
					for(ref = t.left; ref.right != null; ref = ref.right);
					t.value = ref.value;
					t.key = ref.key;
					// The search key becomes the copied key. Equal keys go left, so the duplicate
					// predecessor is removed from the left subtree.
					key = ref.key;
				}
			}
			//If the key is greater than current root key, recur on the right side
			if (key > t.key)
				t.right = removeNode(t.right, key);
			//If the key is smaller than or equal to current root key, recur on the left side
			else 
				if (key <= t.key)
					t.left = removeNode(t.left, key);
		}
		return t;
	}

	/**
	 * Leftmost node, so the smallest key; null when the tree is empty.
	 */
	public final Object firstValue() {
		IntNode n = root;
		while (n != null && n.left != null)
			n = n.left;
				
		return (n == null ? null : n.value);
	}

	private IntNode insertNode(int key, Object value, IntNode node) {
		if (node == null)
			return new IntNode(key, value, null, null);
		
		if (key < node.key)
			node.left = insertNode(key, value, node.left);
		else if (key > node.key)
			node.right = insertNode(key, value, node.right);

		return node;
	}

	
	// On a key collision the cost of the value is raised and it is inserted again from the root
	private IntNode insertCheckedNode(int key, Object value, IntNode node) {
		if (node == null) {
			if (((RouteNode)value).cost != key)
				System.out.println("Houston ...");
			
			return new IntNode(key, value, null, null);
		}
		
		if (key < node.key)
			node.left = insertCheckedNode(key, value, node.left);
		else if (key > node.key)
			node.right = insertCheckedNode(key, value, node.right);
		else {
			((RouteNode)value).cost++;
			key++;
			// root is non-null whenever a collision occurs, so the returned root need not be
			// stored.
			insertCheckedNode(key, value, root);
		}

		return node;
	}
}
