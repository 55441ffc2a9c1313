/*
 * Doubly linked list node holding one value; LinkedQueue links these in a circle around a sentinel
 * node.
 */
package unnamed;

public final class ListNode {

    public Object value;
    public ListNode next;
    public ListNode prev;

    public ListNode(final Object value, final ListNode next, final ListNode prev) {
        this.value = value;
        this.next = next;
        this.prev = prev;
    }

}
