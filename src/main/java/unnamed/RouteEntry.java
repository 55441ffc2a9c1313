/*
 * Holds one route segment's first maneuver and distance, two flags decoded from a bit field, and a
 * mutable last distance and maneuver.
 */
package unnamed;

public final class RouteEntry {
    public final int firstManeuver;
    public final int firstDistance;
    public final boolean regular;
    public final boolean express;
    public int lastDistance;
    public int lastManeuver;

    /**
     * The text argument is not stored; lastManeuver stays 0 until set later.
     */
    public RouteEntry(int firstManeuver, int firstDistance, int flags,
                      String unused, int lastDistance) {
        this.firstManeuver = firstManeuver;
        this.firstDistance = firstDistance;
        // Regular needs bits 13 to 15 clear; express needs bits 5 to 9 to read 10, 11 or 12, e.g.
        // flags 0x160 gives 11 and is both.
        boolean regular = ((flags & 0xe000) == 0);
        boolean express = ((flags & 0x3e0) >> 5) >= 10
                          && ((flags & 0x3e0) >> 5) <= 12;

        this.regular = regular;
        this.express = express;
        this.lastDistance = lastDistance;
    }
}
