package unnamed;

/**
 * Growable list of objects kept in one array; count is the number of elements in use.
 */
public final class RingBuffer {

    /**
     * Public, so any outside write must keep count between 0 and the array length.
     */
    public int count;
    private Object[] elements;

    public RingBuffer() {
        this(10);
    }

    public RingBuffer(int capacity) {
        // A capacity of zero or less becomes 1, so doubling can still grow the array.
        elements = new Object[capacity > 0 ? capacity : 1];
    }

    private void ensureCapacity(int size) {
        if (size > elements.length) {
            // The array at least doubles. For example, a full array of 10 grows to 20 on the next
            // add.
            Object[] grown = new Object[Math.max(size, elements.length * 2)];
            System.arraycopy(elements, 0, grown, 0, count);
            elements = grown;
        }
    }

    public final void add(Object element) {
        ensureCapacity(count + 1);
        elements[count++] = element;
    }

    public final Object get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return elements[index];
    }

    public final void set(int index, Object element) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        elements[index] = element;
    }

    public final void insertAt(int index, Object element) {
        if (index < 0 || index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        ensureCapacity(count + 1);
        // Moves [index, count) up one slot. When index equals count, nothing moves and the call
        // appends.
        System.arraycopy(elements, index, elements, index + 1, count - index);
        elements[index] = element;
        ++count;
    }

    public final void removeAt(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        System.arraycopy(elements, index + 1, elements, index, count - index - 1);
        // Clears the freed last slot so the array no longer holds the removed object.
        elements[--count] = null;
    }

    /** Compares with equals, so items that define equals match by value. */
    public final boolean contains(Object element) {
        for (int i = 0; i < count; ++i) {
            if (element == null ? elements[i] == null : element.equals(elements[i])) {
                return true;
            }
        }
        return false;
    }

    public final void clear() {
        // Only used slots are cleared; the array keeps its grown length.
        for (int i = 0; i < count; ++i) {
            elements[i] = null;
        }
        count = 0;
    }

    /** Copies the elements into the start of target, which must hold at least count slots. */
    public final void copyTo(Object[] target) {
        System.arraycopy(elements, 0, target, 0, count);
    }

    /** Fills target (at least count slots) and returns it, so the caller keeps the array's type. */
    public final Object[] toArray(Object[] target) {
        copyTo(target);
        return target;
    }
}
