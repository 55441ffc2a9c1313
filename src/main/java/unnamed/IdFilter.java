package unnamed;

public final class IdFilter {

    private int kind;
    private int values[];

    /**
     * The first count ids are copied; with null ids, values stay null and contains() throws.
     */
    public IdFilter(int kind, int count, int ids[]) {
        this.kind = kind;
        if (ids != null) {
            values = new int[count];
            System.arraycopy(ids, 0, values, 0, count);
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
