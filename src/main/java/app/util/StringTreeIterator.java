/*
 * In-order walk over a StringTreeMap, whose nodes have no parent links. A second StringTreeMap
 * holds pending ancestors under their own keys, and each step takes its firstValue as the next
 * node and removes it. value and key describe the node returned by the last call to next, so next
 * must be called before them.
 */
package app.util;

public final class StringTreeIterator implements Cursor {

    private StringTreeMap pending;
    private StringNode next;
    private StringNode current = null;

    public StringTreeIterator(StringTreeMap tree) {
        pending = new StringTreeMap();

        next = StringTreeMap.rootOf(tree);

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
        return current.key;
    }

    public final Object next() {
        Object ret_val = next.value;

        current = next;

        // Queue the right child's left spine so those nodes wait ahead of the older ancestors.
        StringNode node = next.right;

        while (node != null) {
            pending.put(node.key, node);

            node = node.left;
        }

        next = (StringNode) pending.firstValue();

        if (next != null) {
            pending.remove(next.key);
        }

        return ret_val;
    }
}
