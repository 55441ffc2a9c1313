package unnamed;

/**
 * Told how many bytes a FileReader read for it; -1 or 0 means the read failed.
 */
public interface ReadCallback {

    /**
     * A positive value is the number of bytes read.
     */
    void onDataReceived(int result);
}
