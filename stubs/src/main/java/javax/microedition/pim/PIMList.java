package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stands in for PIMList of the JSR-75 PIM API, which no registry serves: an opened list of the
 * phone's personal data.
 */
public interface PIMList {

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
