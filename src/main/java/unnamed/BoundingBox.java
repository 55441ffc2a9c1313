package unnamed;

/**
 * The area a route covers, as the server gives it: latitudes and longitudes in MC2 units. The
 * values are not kept: nothing reads them.
 */
public final class BoundingBox {

    /**
     * The argument order is north, south, east, west, so callers must pass the values in that
     * order.
     */
    public BoundingBox(int northLat, int southLat, int eastLon, int westLon) {
    }
}
