package javax.microedition.location;

/**
 * Stands in for Coordinates of the JSR-179 location API, which no registry serves: a point given by
 * latitude and longitude in degrees (WGS84) and an altitude in metres (NaN when unknown). Distances
 * and bearings are worked out on a sphere of the Earth's mean radius.
 */
public class Coordinates {

    /** Mean radius of the Earth in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    private double latitude;
    private double longitude;
    private float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        if (Double.isNaN(latitude) || latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("latitude out of range: " + latitude);
        }
        if (Double.isNaN(longitude) || longitude < -180.0 || longitude >= 180.0) {
            throw new IllegalArgumentException("longitude out of range: " + longitude);
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    /** Great-circle distance to another point, in metres. */
    public float distance(Coordinates to) {
        if (to == null) {
            throw new NullPointerException();
        }
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
    }

    /** Initial bearing towards another point, in degrees clockwise from north (0 up to 360). */
    public float azimuthTo(Coordinates to) {
        if (to == null) {
            throw new NullPointerException();
        }
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        if (x == 0 && y == 0) {
            return 0f;
        }
        // From a pole this bearing depends on longitude, unlike JSR-179, which gives 180 from the
        // North pole and 0 from the South.
        double bearing = Math.toDegrees(Math.atan2(y, x));
        if (bearing < 0) {
            bearing += 360.0;
        }
        return bearing >= 360.0 ? 0f : (float) bearing;
    }
}
