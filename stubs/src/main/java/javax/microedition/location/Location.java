package javax.microedition.location;

/**
 * Stands in for Location of the JSR-179 location API, which no registry serves: one fix as the
 * stand-in LocationProvider reads it from its track file. A fix without coordinates is invalid.
 * Speed is in metres per second and course in degrees from north; either is NaN when unknown.
 */
public class Location {

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;

    Location(QualifiedCoordinates coordinates, float speed, float course) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }
}
