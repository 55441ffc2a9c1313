package unnamed;

/**
 * This class represents a node in a doubly linked list.  Each node has two
 * references, to the next node and previous node.
 */
public final class Node
{
    /**
     * The object contained in this node.
     */
    public Object value;
    /**
     * The next node.
     */
    public Node next;
    /**
     * The previous node.
     */
    public Node prev;
	/**
	 * Creates a list node with the specified objects and links.
	 *
	 * @param v The contained object.
	 * @param n The next node.
	 * @param p The previous node.
	 */
	public Node(Object v, Node n, Node p) {
		// RequestQueue2 builds its sentinel header with all three set to null, then points next
		// and prev at the node itself.
		value = v;
		next = n;
		prev = p;
	}

} // class Node
