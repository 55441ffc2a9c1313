package unnamed;

/**
 * Point argument of a map feature (arg type 1): one position per feature.
 * Stream form: a 4-bit width w, then x and y as signed w-bit values in tile units, relative to
 * the previous point of the same feature type when the feature is delta-coded, else to 0,0.
 */
public final class PointArg extends TileFeatureArg {

    /** World position of a stored point, as the tile's other items are placed. */
    public int[] position;
    public int featureType;
    /** Tile-local position of the last point read, the origin of the next delta-coded one. */
    private int localX;
    private int localY;

    public PointArg(int featureType, int size) {
        this.featureType = featureType;
        this.size = size;
    }

    /**
     * Reads one point and appends it to tile.items as a new stored point. The layer's origin and
     * scale are applied here, since the layer's render list keeps point positions unchanged.
     */
    public final boolean readArg(int featureType, BitBuffer bits, MapLayer tile, TileFeatureArg parent) {
        int x = 0;
        int y = 0;
        if (parent != null) {
            // The parent must be a PointArg. Its last tile-local point is the origin of this
            // delta.
            x = ((PointArg) parent).localX;
            y = ((PointArg) parent).localY;
        }
        int width = bits.readBits(4);
        x += bits.readSignedBits(width);
        y += bits.readSignedBits(width);
        // The reader keeps the point too, because the next point of this type reads its origin
        // from here.
        localX = x;
        localY = y;

        PointArg entry = new PointArg(featureType, size);
        entry.localX = x;
        entry.localY = y;
        float scale = tile.scale;
        // Offsets truncate toward zero. With bounds[0] 1000, scale 2.5 and x -3, the offset is
        // (int) -7.5 = -7, so the position is 993.
        entry.position = new int[]{(int) (tile.bounds[0] + (int) (x * scale)),
                (int) (tile.bounds[1] + (int) (y * scale))};
        tile.items.addElement(entry);
        return true;
    }
}
