package unnamed;

/**
 * Receives the results of a Bluetooth device scan: each device offering the serial port service,
 * and the end of the scan.
 */
public interface DeviceScanListener {
    /**
     * A device found with its friendly name and connection URL; ranked devices look like GPS
     * receivers.
     */
    public abstract void enqueue(String name, String url, boolean ranked);

    /**
     * Marks the end of the scan, whether or not any device was enqueued.
     */
    public abstract void scanFinished();
}
