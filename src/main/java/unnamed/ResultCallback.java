package unnamed;

/**
 * Told the outcome of a user action run by AsyncTask: the result code, or the exception that
 * stopped it.
 */
public interface ResultCallback {
    /**
     * Only onResult carries a result code; onError carries just the exception.
     */
    void onResult(int result);

    void onError(Exception e);
}
