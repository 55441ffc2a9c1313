package unnamed;

/**
 * Receives the answer to an alert: 0 for OK, 1 for cancel, 2 for the default dismiss.
 */
public interface AlertListener {

    /**
     * Implementations need to handle all three codes, including 2 for the default dismiss.
     */
    public abstract void handleKey(int key);
}
