/*
 * Checked exception whose toString gives a fixed no-connection error text.
 */
package unnamed;

public final class NoConnectionException extends Exception {
    public final String toString() {
        return "Navigator Error: No connection to internet!";
    }
}
