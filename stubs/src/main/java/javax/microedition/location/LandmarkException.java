package javax.microedition.location;

/**
 * Stands in for LandmarkException of the JSR-179 location API, which no registry serves: thrown by
 * the stand-in LandmarkStore when a landmark or category cannot be written.
 */
public class LandmarkException extends Exception {

    public LandmarkException(String message) {
        super(message);
    }
}
