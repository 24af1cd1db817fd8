/*
 * Walks an IntTree's nodes using a second IntTree keyed by node key as the pending set: the
 * constructor queues the root's left spine, and each next queues the left spine of the returned
 * node's right subtree, then takes and removes the pending firstValue as the new head.
 */
package app.util;

public final class NodeIterator implements Cursor
{
  private Node head;
  private Node last = null;
  private IntTree queue;
 
  public NodeIterator(IntTree tree)
  {
    this.queue = new IntTree();
    this.head = IntTree.root(tree);
    if (this.head != null)
      while (this.head.left != null)
      {
        this.queue.put(this.head.key, this.head);
        this.head = this.head.left;
      }
  }

  public final boolean hasNext()
  {
    if (head != null)
    {
      return true;
    }
    return false;
  }

  public final Object value()
  {
    // Valid only after next has returned a node, since last starts null.
    return this.last.value;
  }

  public final Object key()
  {
    return new Integer(this.last.key);
  }

  public final Object next()
  {
    if (this.head == null)
      return null;
    Object value = this.head.value;
    this.last = this.head;
    for (Node node = this.head.right; node != null; node = node.left)
      this.queue.put(node.key, node);
    this.head = ((Node)this.queue.firstValue());
    if (this.head != null)
      this.queue.remove(this.head.key);
    return value;
  }
}
