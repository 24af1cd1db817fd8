/*
 * String-keyed map kept as an AVL tree. Each StringNode stores its height, and a node whose
 * subtree heights differ by two is rotated during inserts and removals. Keys are ordered by
 * String.compareTo, and put on an existing key replaces its value. get walks down the tree
 * iteratively and returns null when the key is absent, while firstValue follows left links to the
 * smallest key. rootOf gives StringTreeIterator access to the root.
 */
package app.util;

public final class StringTreeMap {
	private StringNode root = null;

	public final void put(String key, Object value) {
		root = insertNode(key, value, root);
	}

	public final void remove(String key) {
		root = removeNode(root, key);
	}

	private StringNode removeNode(StringNode t, String key)
	{
		if (t != null) {
			// A node with two children takes over the key and value of its in-order predecessor,
			// the rightmost node of its left subtree. key is then switched to that key so that the
			// descent below removes the predecessor from the left subtree.
			if (t.key.compareTo(key) == 0) {
				if (t.left == null || t.right == null)
					return (t.left == null) ? t.right : t.left;
				else {
					StringNode ref;
					for(ref = t.left; ref.right != null; ref = ref.right);
					t.value = ref.value;
					t.key = ref.key;
					key = ref.key;
				}
			}
			//If the key is greater than current root key, recur on the right side
			if (key.compareTo(t.key) > 0) {
				t.right = removeNode(t.right, key);
				// Removing on the right can leave the left side two levels taller. A left child
				// heavier on its outer side needs one right rotation; one heavier on its inner
				// side needs the double rotation.
				int balance = (heightOf(t.right) - heightOf(t.left));

				if (balance == -2)
				{
					if (heightOf(t.left.left) >= heightOf(t.left.right))
						t = rotateRight(t);
					else
					{
						if (t.left.right == null)
						{
							System.out.println("before crash");
						}

						t = rotateLeftRight(t);
					}
				} else
					t.height = maxOf(heightOf(t.left), heightOf(t.right)) + 1;
			}
			
			//If the key is smaller than or equal to current root key, recur on the left side
			else 
				if (key.compareTo(t.key) <= 0) {
					t.left = removeNode(t.left, key);

					// This mirrors the right-hand case: a right side two levels taller gets
					// rotateLeft when its outer grandchild is at least as tall, and the double
					// rotation otherwise.
					int balance = (heightOf(t.left) - heightOf(t.right));

					if (balance == -2)
					{
						if (heightOf(t.right.right) >= heightOf(t.right.left))
						{
							if (t.right == null)
							{
								System.out.println("before crash ?");
							}

							t = rotateLeft(t);
						}
						else
							t = rotateRightLeft(t);
					} else
						t.height = maxOf(heightOf(t.left), heightOf(t.right)) + 1;
				}
		}
		return t;
	}

	private static int maxOf(int a, int b)
	{
		return ((a>b) ? a : b);
	}

	public final Object firstValue() {
		StringNode n = root;
		while (n != null && n.left != null)
			n = n.left;
				
		return (n == null ? null : n.value);
	}

	public final Object get(String key) {
		StringNode node = this.root;
		while (node != null) {
			if (key.compareTo(node.key) < 0) {
				node = node.left;
			} else
				if (key.compareTo(node.key) > 0) {
					node = node.right;
				} else
					return node.value;
		}
		
		return null;
	}

	private StringNode insertNode(String key, Object value, StringNode node) {
		if (node == null)
			return new StringNode(key, value, null, null);
		
		if (key.compareTo(node.key) < 0) {
			node.left = insertNode(key, value, node.left);
			// Only the side that grew can be two levels taller, and comparing the new key with the
			// child's key tells an outer case (single rotation) from an inner one (double
			// rotation). For example, inserting a, b and c in order leaves the root right-heavy by
			// 2 with c greater than b, so rotateLeft makes b the root.
			int balanceFactor = (heightOf(node.left) - heightOf(node.right));
			
			if (balanceFactor==2){
				if (key.compareTo(node.left.key) < 0) {
					node = rotateRight(node);
				} else {
					node = rotateLeftRight(node);
				}
			}
		}
		else if (key.compareTo(node.key) > 0) {
			node.right = insertNode(key, value, node.right);
			int balanceFactor = (heightOf(node.right) - heightOf(node.left));
			if (balanceFactor==2) {
				if (key.compareTo(node.right.key) > 0) {
					node = rotateLeft(node);
				} else {
					node = rotateRightLeft(node);
				}
			}
		
		}
		else
			node.value = value;
		// After a rotation, node is the new subtree root whose height the rotation already set, so
		// this line recomputes the same value.
		node.height = Math.max(heightOf(node.left),heightOf(node.right))+1;
		return node;
	}
	
	// returns the tree iterator
	public final StringTreeIterator iterator() {
		return new StringTreeIterator(this);
	}

	private static int heightOf(StringNode node) {
		// An empty subtree counts as -1, so a leaf has height 0 and the parent of a leaf has
		// height 1.
		return (node == null ? -1 : node.height);
	}

	private StringNode rotateRight(StringNode node) {
		StringNode left = node.left;
		node.left=left.right;
		left.right=node;
		
		// The lowered node's height must be set first because the new subtree root's height is
		// computed from it.
		int hl=heightOf(node.left);
		int hr=heightOf(node.right);
		node.height=Math.max(hl,hr)+1;

		hl=heightOf(left.left);
		left.height=Math.max(hl,node.height)+1;
		
		return left;
	}

	private StringNode rotateLeft(StringNode node) {
		StringNode right = node.right;
		
		node.right=right.left;
		right.left=node;
		
		int hl=heightOf(node.left);
		int hr=heightOf(node.right);
		node.height=Math.max(hl,hr)+1;

		hr=heightOf(right.right);
		right.height=Math.max(hr,node.height)+1;
		return right;
	}

	private StringNode rotateLeftRight(StringNode node) {
		node.left=rotateLeft(node.left);
		return rotateRight(node);
	}

	private StringNode rotateRightLeft(StringNode node) {
		node.right=rotateRight(node.right);
		return rotateLeft(node);
	}


	static StringNode rootOf(StringTreeMap t) {
		return t.root;
	}
}
