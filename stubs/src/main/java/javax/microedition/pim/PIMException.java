package javax.microedition.pim;

/**
 * Stands in for PIMException of the JSR-75 PIM API, which no registry serves: the address book
 * could not be opened or read.
 */
public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
