package unnamed;

import java.util.Vector;

/**
 * Polyline argument of a map feature. A reader form decodes points into tile.pending, and a stored
 * form refers to a range of them.
 */
public final class PolylineArg extends TileFeatureArg {

    private MapLayer source;
    private int start;
    private int end;
    private Vector points;
    public int featureType;

    /**
     * Reader form: owns an empty vector until readArg points it at tile.pending.
     */
    public PolylineArg(int featureType, MapLayer tile) {
        source = tile;
        this.featureType = featureType;
        points = new Vector();
    }

    /**
     * Stored form: refers to points [start, end) of tile.pending rather than holding its own.
     */
    public PolylineArg(MapLayer tile, int start, int end, int featureType) {
        this.start = start;
        this.end = end;
        source = tile;
        this.featureType = featureType;
    }

    // Read delta-encoded coordinates from bit buffer
    public final boolean readArg(int featureType, BitBuffer bits, MapLayer tile, TileFeatureArg parent) {
        int[] origin = new int[]{0, 0};
        if (parent != null) {
            // The first point is relative to the parent's last point, or to 0,0 without a parent.
            origin = ((PolylineArg) parent).lastPoint();
        }

        // Read point count using nested bit groups (4-bit width, count)
        int countWidth = bits.readBits(4);
        // countWidth is the bit width of the point count. A count of 0 consumes no more bits and
        // adds nothing to the tile.
        int count = bits.readBits(countWidth);
        if (count == 0) {
            return true;
        }

        // Read origin point: 4-bit width prefix, then X and Y as signed values
        int originBits = bits.readBits(4);
        // The first point has its own width and is added to the origin. Only the later points are
        // deltas.
        int x = bits.readSignedBits(originBits);
        int y = bits.readSignedBits(originBits);
        // X and y deltas have separate widths, and each is read for every point after the first.
        int dxBits = bits.readBits(4);
        int dyBits = bits.readBits(4);

        // Register point range in tile's pending list
        points = tile.pending;
        // After this, the reader's points are tile.pending itself, which later children rely on
        // through lastPoint.
        start = points.size();
        // end is exclusive. The range is taken before appending so the indexes match the new
        // points.
        end = points.size() + count;
        x += origin[0];
        y += origin[1];
        points.addElement(new int[]{x, y});

        // Read subsequent delta-encoded points
        for (int i = 1; i < count; i++) {
            // Per point, dx comes before dy, matching the stream order.
            int dx = bits.readSignedBits(dxBits);
            x += dx;
            int dy = bits.readSignedBits(dyBits);
            y += dy;
            points.addElement(new int[]{x, y});
        }

        // The range goes into tile.items as a new segment; this reader keeps only the pending
        // reference.
        tile.items.addElement(new PolylineArg(tile, start, end, featureType));
        return true;
    }

    // Returns the last point in the points vector
    private int[] lastPoint() {
        return (int[]) points.lastElement();
    }

    // Copy the segment's points from the pending list into a new vector
    public final Vector getPoints() {
        // Copies references, so the int[] points stay shared with the pending list.
        Vector result = new Vector();
        // Indexes are looked up in source.pending at call time, so they stay right only while no
        // earlier pending entry is removed.
        Vector pendingList = source.pending;
        for (int i = start; i < end; i++) {
            result.addElement(pendingList.elementAt(i));
        }
        return result;
    }
}
