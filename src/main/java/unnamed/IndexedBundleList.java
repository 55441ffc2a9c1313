package unnamed;

/**
 * Fixed-size wrapper over an array of slots with a start index and a label; startIndex is stored as
 * given and getElement does no range check against it.
 */
public final class IndexedBundleList {

    private final TypedSlot[] entries;
    public final int startIndex;
    public final String label;

    public IndexedBundleList(TypedSlot[] entries, int startIndex, String label) {
        this.entries = entries;
        this.startIndex = startIndex;
        this.label = label;
    }

    public final TypedSlot getElement(int index) {
        return entries[index];
    }
}
