/*
 * Checked exception with no state whose toString always returns one fixed message.
 */
package unnamed;

public final class IOFailure extends Exception {
    public final String toString() {
        return "Navigator Error: No TMFD available!";
    }
}
