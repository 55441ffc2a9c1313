package unnamed;

public final class AppContext {
    /**
     * n is accepted but not stored; only the array reference is kept.
     */
    public AppContext(String[] i, int n) {
        items = i;
    }

    public final String[] items;
}
