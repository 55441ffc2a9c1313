package unnamed;

public final class RouteEntry {
    public final int routeId;
    public final int stopId;
    public final boolean regular;
    public final boolean express;
    public int distance;
    public int sequence;

    /**
     * The text argument is not stored; sequence stays 0 until set later.
     */
    public RouteEntry(int routeId, int stopId, int flags,
                      String unused, int distance) {
        this.routeId = routeId;
        this.stopId = stopId;
        // Regular means none of bits 13 to 15 are set; express means bits 5 to 9, read as a
        // number, are 10, 11 or 12.
        boolean regular = ((flags & 0xe000) == 0);
        boolean express = ((flags & 0x3e0) >> 5) >= 10
                          && ((flags & 0x3e0) >> 5) <= 12;

        this.regular = regular;
        this.express = express;
        this.distance = distance;
    }
}
