package javax.microedition.location;

/**
 * Stands in for LocationException of the JSR-179 location API, which no registry serves: thrown
 * when no location provider can serve a request.
 */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
