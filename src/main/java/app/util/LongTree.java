/*
 * AVL tree keyed by long, built like IntTree: recursive insert and delete that rebalance on the
 * way back up, and iterative lookups. Unlike IntTree, putting a key that is already stored leaves
 * the old value unchanged. TreeIterator reads the root through the static accessor. It also uses a
 * second LongTree as its pending set and relies on firstValue returning the smallest key.
 */
package app.util;

public final class LongTree {

    private LongNode root;

    public LongTree() {
        root = null;
    }

    public final void put(long key, Object value) {
        root = insertNode(key, value, root);
    }

    public final void remove(long key) {
        root = removeNode(root, key);
    }

    /**
     * Recursive delete that returns this subtree's new root, which may differ from node after a
     * rotation.
     */
    private LongNode removeNode(LongNode node, long key) {


        if (node == null) {
            return null;
        }

        if (node.key == key) {

            // With zero or one child, that child (possibly null) is spliced into the parent.
            if (node.left == null || node.right == null) {
                LongNode child = null;

                if (node.right == null) {
                    child = node.left;
                } else {
                    child = node.right;
                }

                return child;
            }

            // With both children, the in-order predecessor (the rightmost node of the left
            // subtree) takes this node's entry. Changing key to it sends the recursion below left,
            // where the predecessor node itself is removed.
            LongNode predecessor = node.left;

            while (predecessor.right != null) {
                predecessor = predecessor.right;
            }

            node.value = predecessor.value;
            node.key = predecessor.key;
            key = predecessor.key;
        }

        if (key > node.key) {
            node.right = removeNode(node.right, key);

            // If the left subtree ends up two taller, rotate right when its left side is at least
            // as tall. Otherwise rotate left, then right.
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
                node.height = max(height(node.left), height(node.right)) + 1;
            }
        } else if (key <= node.key) {
            node.left = removeNode(node.left, key);

            // Mirror case: the right subtree is two taller after deleting on the left.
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
     * Value of the smallest key, found by following left links. TreeIterator uses it to pick its
     * next pending node.
     */
    public final Object firstValue() {
        LongNode node;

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

    public final boolean containsKey(long key) {
        LongNode node = root;
        long wanted = key;

        while (node != null) {
            if (wanted < node.key) {
                node = node.left;

                continue;
            }

            if (wanted <= node.key) {
                return true;
            }

            node = node.right;
        }

        return false;
    }

    public final Object get(long key) {
        LongNode node = root;
        long wanted = key;

        while (node != null) {
            if (wanted < node.key) {
                node = node.left;

                continue;
            }

            // Equal keys end the search, since the earlier test already ruled out smaller.
            if (wanted <= node.key) {
                return node.value;
            }

            node = node.right;
        }

        return null;
    }

    /**
     * An equal key matches neither branch, so nothing is stored and the old value stays. Only
     * heights are refreshed.
     */
    private LongNode insertNode(long key, Object value, LongNode node) {


        if (node == null) {
            return new LongNode(key, value, null, null);
        }

        if (key < node.key) {
            node.left = insertNode(key, value, node.left);

            if (height(node.left) - height(node.right) == 2) {
                if (key < node.left.key) {
                    node = rotateRight(node);
                } else {
                    node = rotateLeftRight(node);
                }
            }
        } else if (key > node.key) {
            node.right = insertNode(key, value, node.right);

            // Example: inserting keys 10, 30, 20. At node 10 the right height is 1 and the left is
            // -1. Since 20 is not above 30, the right-left double rotation runs and makes 20 the
            // root.
            if (height(node.right) - height(node.left) == 2) {
                if (key > node.right.key) {
                    node = rotateLeft(node);
                } else {
                    node = rotateRightLeft(node);
                }
            }
        }

        node.height = Math.max(height(node.left), height(node.right)) + 1;

        return node;
    }

    /**
     * Null counts as -1, so a leaf is 0 and the balance checks against 2 and -2 stay consistent.
     */
    private static int height(LongNode node) {


        if (node == null) {
            return -1;
        }

        return node.height;
    }

    /**
     * Single right rotation. node is updated before c because c's height depends on it.
     */
    private LongNode rotateRight(LongNode node) {
        LongNode c = node.left;
        node.left = c.right;
        c.right = node;

        node.height = Math.max(height(node.left), height(node.right)) + 1;
        c.height = Math.max(height(c.left), node.height) + 1;

        return c;
    }

    private LongNode rotateLeft(LongNode node) {
        LongNode c = node.right;
        node.right = c.left;
        c.left = node;

        node.height = Math.max(height(node.left), height(node.right)) + 1;
        c.height = Math.max(height(c.right), node.height) + 1;

        return c;
    }

    private LongNode rotateLeftRight(LongNode node) {
        node.left = rotateLeft(node.left);

        return rotateRight(node);
    }

    private LongNode rotateRightLeft(LongNode node) {
        node.right = rotateRight(node.right);

        return rotateLeft(node);
    }

    /**
     * Package accessor that TreeIterator uses to start its walk.
     */
    static LongNode root(LongTree tree) {
        return tree.root;
    }
}
