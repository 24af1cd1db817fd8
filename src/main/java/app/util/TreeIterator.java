/*
 * In-order walk over a LongTree that uses another LongTree as a pending set. LongTree.firstValue
 * yields the smallest key, so removing it at each step gives ascending order. Each node is queued
 * once, when the left spine it lies on is pushed. key returns the last returned node's key boxed
 * as a Long.
 */
package app.util;

public final class TreeIterator implements Cursor {

    private LongTree pending;
    private LongNode next;
    private LongNode current = null;

    public TreeIterator(LongTree tree) {
        pending = new LongTree();

        next = LongTree.root(tree);

        if (next != null) {
            // queue the left spine, the leftmost node stays as the next one
            while (next.left != null) {
                pending.put(next.key, next);

                next = next.left;
            }
        }
    }

    public final boolean hasNext() {
        if (next != null) {
            return true;
        }
        return false;
    }

    public final Object value() {
        return current.value;
    }

    public final Object key() {
        return new Long(current.key);
    }

    public final Object next() {
        Object ret_val = next.value;

        current = next;

        // Push the right subtree's left spine; its leftmost node becomes the smallest pending key.
        LongNode node = next.right;

        while (node != null) {
            pending.put(node.key, node);

            node = node.left;
        }

        next = (LongNode) pending.firstValue();

        if (next != null) {
            pending.remove(next.key);
        }

        return ret_val;
    }
}
