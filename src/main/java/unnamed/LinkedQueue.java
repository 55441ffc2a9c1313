/*
 * Synchronized FIFO queue on a circular doubly linked list with a sentinel header: offer links a
 * node just before the header, at the tail, and poll unlinks header.next, the head. The public
 * size field is kept by insertBefore and unlink and read directly by callers.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class LinkedQueue {

    private ListNode header;
    public int size;

    public LinkedQueue() {
        // The sentinel points to itself, so an empty list has no null links and insertion needs no
        // special case.
        this.header = new ListNode(null, null, null);
        header.next = header.prev = header;
    }

    public final synchronized Object poll() {
        if (size == 0) {
            return null;
        }
        // Empty gives null, so a queued null value cannot be told apart from an empty queue by the
        // result alone.
        Object first = header.next.value;
        unlink(header.next);
        return first;
    }

    public final synchronized void offer(Object entry) {
        insertBefore(entry, header);
    }

    public final synchronized boolean isEmpty() {
        return size == 0;
    }

    /**
     * Only the first matching node is removed, matched by equals, or by a null value when entry is
     * null.
     */
    public final synchronized boolean remove(Object entry) {
        if (entry == null) {
            for (ListNode node = header.next;; node = node.next) {
                if (node == header) {
                    break;
                }
                if (node.value == null) {
                    unlink(node);
                    return true;
                }
            }

        } else {
            for (ListNode node = header.next;; node = node.next) {
                if (node == header) {
                    break;
                }
                if (entry.equals(node.value)) {
                    unlink(node);
                    return true;
                }
            }
        }
        return false;
    }

    private ListNode insertBefore(Object entry, ListNode nextNode) {
        ListNode newNode = new ListNode(entry, nextNode, nextNode.prev);
        newNode.prev.next = newNode;
        newNode.next.prev = newNode;
        size++;
        return newNode;
    }

    private void unlink(ListNode entry) {
        if (entry == header) {
            throw new NoSuchElementException();
        }
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
        size--;
    }

}
