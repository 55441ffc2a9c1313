package unnamed;

/**
 * A named place on the map: MC2 latitude and longitude, a name and a description.
 */
public interface Bounds {

    /**
     * Uses the same MC2 units as the latitudes and longitudes of BoundingBox.
     */
    int getLatitude();

    int getLongitude();

    String getName();

    String getDescription();
}
