package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Part of the stand-in for the JSR-75 PIM API: the address book as read from the contacts file by
 * PIM.openPIMList. After close it can no longer be read.
 */
final class FileContactList implements PIMList {

    private final Vector contacts;
    private boolean closed;

    FileContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public synchronized Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        return ((Vector) contacts.clone()).elements();
    }

    public synchronized void close() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        closed = true;
    }
}
