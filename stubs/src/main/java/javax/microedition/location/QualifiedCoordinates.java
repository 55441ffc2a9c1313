package javax.microedition.location;

/**
 * Stands in for QualifiedCoordinates of the JSR-179 location API, which no registry serves:
 * Coordinates with a horizontal accuracy in metres (NaN when unknown); the vertical accuracy is
 * checked but not kept, as nothing reads it.
 */
public class QualifiedCoordinates extends Coordinates {

    private float horizontalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        if (horizontalAccuracy < 0 || verticalAccuracy < 0) {
            throw new IllegalArgumentException("negative accuracy");
        }
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
