package unnamed;

/**
 * Fixed-size wrapper over an array of slots with a count and a label; count is stored as given and
 * getElement does no range check against it.
 */
public final class IndexedBundleList {

    private final TypedSlot[] entries;
    public final int count;
    public final String label;

    public IndexedBundleList(TypedSlot[] entries, int count, String label) {
        this.entries = entries;
        this.count = count;
        this.label = label;
    }

    public final TypedSlot getElement(int index) {
        return entries[index];
    }
}
