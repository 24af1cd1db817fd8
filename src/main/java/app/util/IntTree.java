/*
 * Self-balancing binary search tree mapping int keys to values, kept in AVL form. Each node caches
 * its height, and insert and remove rebuild the path from the root recursively, rotating where the
 * two subtree heights differ by two. Lookups walk down iteratively and never change the tree.
 * Putting a key that is already present replaces its value. The static root accessor and iterator
 * let package code walk the nodes.
 */
package app.util;

public final class IntTree {

    private Node root;

    public IntTree() {
        root = null;
    }

    public final void clear() {
        root = null;
    }

    public final void put(int key, Object value) {
        root = insertNode(key, value, root);
    }

    public final void remove(int key) {
        root = removeNode(root, key);
    }

    /**
     * Returns this subtree's new root with key removed, so callers must store the result. An
     * absent key recurses down to null and leaves the entries unchanged.
     */
    private Node removeNode(Node node, int key) {


        if (node == null) {
            return null;
        }

        if (node.key == key) {

            // With at most one child, the node is replaced by that child, or by null for a leaf.
            if (node.left == null || node.right == null) {
                Node child = null;

                if (node.right == null) {
                    child = node.left;
                } else {
                    child = node.right;
                }

                return child;
            }

            // With two children, the largest key of the left subtree is copied in and key is
            // retargeted at it. Because key now equals node.key, the <= branch below deletes that
            // duplicate from the left subtree.
            Node predecessor = node.left;

            while (predecessor.right != null) {
                predecessor = predecessor.right;
            }

            node.value = predecessor.value;
            node.key = predecessor.key;
            key = predecessor.key;
        }

        if (key > node.key) {
            node.right = removeNode(node.right, key);

            // Deleting on the right can leave the left side two taller. A left-left shape needs
            // one right rotation and a left-right shape needs a double rotation.
            if (height(node.right) - height(node.left) == -2) {
                if (height(node.left.left) >= height(node.left.right)) {
                    node = rotateRight(node);
                } else {

                    if (node.left.right == null) {
                        System.out.println("before crash");
                    }

                    node = rotateLeftRight(node);
                }
            } else {
                // Rotations set their own heights, so only the unrotated case recomputes here.
                node.height = max(height(node.left), height(node.right)) + 1;
            }
        } else if (key <= node.key) {
            node.left = removeNode(node.left, key);

            if (height(node.left) - height(node.right) == -2) {
                if (height(node.right.right) >= height(node.right.left)) {

                    if (node.right == null) {
                        System.out.println("before crash ?");
                    }

                    node = rotateLeft(node);
                } else {
                    node = rotateRightLeft(node);
                }
            } else {
                node.height = max(height(node.left), height(node.right)) + 1;
            }
        }

        return node;
    }

    private static int max(int first, int second) {


        if (first > second) {
            return first;
        }

        return second;
    }

    /**
     * Follows left links to the smallest key. Returns null for an empty tree.
     */
    public final Object firstValue() {
        Node node;

        if ((node = root) != null) {
            while (node.left != null) {
                node = node.left;
            }
        }

        if (node != null) {
            return node.value;
        } else {
            return null;
        }
    }

    public final boolean containsKey(int key) {
        Node node = root;
        int wanted = key;

        while (node != null) {
            if (wanted < node.key) {
                node = node.left;

                continue;
            }

            // This is reached only when wanted is not smaller, so <= here means the keys are
            // equal.
            if (wanted <= node.key) {
                return true;
            }

            node = node.right;
        }

        return false;
    }

    public final boolean isEmpty() {
        if (root == null) {
            return true;
        }

        return false;
    }

    public final Object get(int key) {
        Node node = root;
        int wanted = key;

        while (node != null) {
            if (wanted < node.key) {
                node = node.left;

                continue;
            }

            if (wanted <= node.key) {
                return node.value;
            }

            node = node.right;
        }

        return null;
    }

    public final NodeIterator iterator() {
        return new NodeIterator(this);
    }

    /**
     * An equal key overwrites the value in place and adds no node.
     */
    private Node insertNode(int key, Object value, Node node) {


        if (node == null) {
            return new Node(key, value, null, null);
        }

        if (key < node.key) {
            node.left = insertNode(key, value, node.left);

            if (height(node.left) - height(node.right) == 2) {
                // A key below the left child means the new node went into the left-left
                // grandchild, which one right rotation fixes. Otherwise the shape is left-right
                // and needs two rotations.
                if (key < node.left.key) {
                    node = rotateRight(node);
                } else {
                    node = rotateLeftRight(node);
                }
            }
        } else if (key > node.key) {
            node.right = insertNode(key, value, node.right);

            // Example: inserting 1, 2, 3 in order leaves node 1 with heights -1 on the left and 1
            // on the right. The difference is 2, and 3 is above 2, so a single left rotation makes
            // 2 the root with height 1.
            if (height(node.right) - height(node.left) == 2) {
                if (key > node.right.key) {
                    node = rotateLeft(node);
                } else {
                    node = rotateRightLeft(node);
                }
            }
        } else {
            node.value = value;
        }

        node.height = Math.max(height(node.left), height(node.right)) + 1;

        return node;
    }

    /**
     * Empty subtrees count as -1, so a leaf has height 0 and the difference tests stay exact.
     */
    private static int height(Node node) {


        if (node == null) {
            return -1;
        }

        return node.height;
    }

    /**
     * Lifts the left child into node's place. node's height is recomputed first because the lifted
     * child's height is taken from it.
     */
    private Node rotateRight(Node node) {
        Node c = node.left;
        node.left = c.right;
        c.right = node;

        node.height = Math.max(height(node.left), height(node.right)) + 1;
        c.height = Math.max(height(c.left), node.height) + 1;

        return c;
    }

    private Node rotateLeft(Node node) {
        Node c = node.right;
        node.right = c.left;
        c.left = node;

        node.height = Math.max(height(node.left), height(node.right)) + 1;
        c.height = Math.max(height(c.right), node.height) + 1;

        return c;
    }

    /**
     * First turns the left child left so the heavy grandchild is on the outside, then rotates node
     * right.
     */
    private Node rotateLeftRight(Node node) {
        node.left = rotateLeft(node.left);

        return rotateRight(node);
    }

    private Node rotateRightLeft(Node node) {
        node.right = rotateRight(node.right);

        return rotateLeft(node);
    }

    /**
     * Package access to the root for code that walks the nodes directly.
     */
    static Node root(IntTree tree) {
        return tree.root;
    }
}
