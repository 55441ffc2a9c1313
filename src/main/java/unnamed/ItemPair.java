package unnamed;

/**
 * A map-data request key and the data found for it.
 */
public final class ItemPair {
    public Profile first;
    public BitBuffer second;

    /**
     * The references are stored as given, not copied.
     */
    public ItemPair(Profile first, BitBuffer second) {
        this.first = first;
        this.second = second;
    }
}
