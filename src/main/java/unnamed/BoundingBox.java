package unnamed;

/**
 * The area a route covers, as the server gives it: latitudes and longitudes in MC2 units.
 */
public final class BoundingBox {
    public final int northLat;
    public final int southLat;
    public final int eastLon;
    public final int westLon;

    public BoundingBox(int northLat, int southLat, int eastLon, int westLon) {
        this.northLat = northLat;
        this.southLat = southLat;
        this.eastLon = eastLon;
        this.westLon = westLon;
    }
}
