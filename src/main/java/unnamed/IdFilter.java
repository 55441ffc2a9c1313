package unnamed;

public final class IdFilter {

    private int kind;
    private int values[];

    /**
     * The flags are ignored. The ids are copied; with null ids, values stay null and contains()
     * throws.
     */
    public IdFilter(int kind, int flags, int ids[]) {
        this.kind = kind;
        if (ids != null) {
            values = new int[ids.length];
            System.arraycopy(ids, 0, values, 0, ids.length);
        }
    }

    public final boolean isPrimary() {
        if (kind == 1)
            return true;
        else
            return false;
    }

    /**
     * Linear scan, fine for short lists.
     */
    public final boolean contains(int id) {
        for (int i = 0; i < values.length; i++)
            if (id == values[i])
                return true;

        return false;
    }
}
