package unnamed;

import java.util.NoSuchElementException;

/**
 * Synchronized FIFO queue on a circular doubly linked list with a sentinel header. offer links new
 * items just before the header, at the tail, and poll takes header.next, so items leave in the
 * order they were offered.
 */
public final class RequestQueue2 {
  private Node header = new Node(null, null, null);
    public int size;

  public RequestQueue2() {
    header.next = header.prev = header;
  }

  public final synchronized Object poll() {
    // An empty queue gives null rather than an exception, so a queued null cannot be told apart
    // from empty.
    if(size == 0) {
      return null;
    } //if
    Object result = header.next.value;
    unlink(header.next);
    return result;
  }

  public final synchronized void offer(Object obj) {
      insertBefore(obj, header);
  }

  public final synchronized boolean isEmpty() {
    return (size == 0)? true: false;
  }

  public final synchronized void clear() {
    header.next = header.prev = header;
    size = 0;
  }

  /** Creates a new node holding the given object before the specified node,
   *  and returns it.
   *
   * @param n The node to insert before.
   * @return The new node.
   */
  private Node insertBefore(Object o, Node n) {
    Node newNode = new Node(o, n, n.prev);
    newNode.prev.next = newNode;

    newNode.next.prev = newNode;
    size++;
    return newNode;
  }

  /** Unlinks the Node.
   * @param n The node to remove.
   */

  private void unlink(Node n) {
    if (n == header)
      throw new NoSuchElementException();
    n.prev.next = n.next;
    n.next.prev = n.prev;
    size--;
  }
}
