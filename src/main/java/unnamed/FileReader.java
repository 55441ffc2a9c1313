package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads a file connection either as a series of consecutive chunks or at arbitrary positions. The
 * byte buffer is static and therefore shared by every instance; each instance has its own stream.
 */
public final class FileReader {

    public FileConnection connection;
    private int bytesRead;
    private static byte[] buffer;
    private boolean sequential;
    private InputStream stream = null;

    public FileReader(String filePath, boolean sequential) {
        this.sequential = sequential;
        bytesRead = 0;
        // Every new instance replaces the shared static buffer.
        buffer = new byte[8192];

        try {
            // If opening fails, connection stays null and the file counts as missing.
            connection = (FileConnection) Connector.open(filePath, Connector.READ);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!exists()) {
            System.out.println(new StringBuffer().append("FILE NOT FOUND: ").append(filePath).toString());
        }
    }

    public final boolean exists() {
        return connection != null && connection.exists();
    }

    // Reopens the file, reads past the bytes already consumed and then reads the next chunk.
    public final int readChunk(byte[] data, int length, LevelLoader loader) {
        // The local bytesRead hides the field; the field counts the total bytes already consumed
        // across calls.
        int bytesRead = 0;
        InputStream inputStream = null;
        byte[] skipBuffer = null;

        try {
            inputStream = connection.openInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Skipping by reading into a throwaway array costs memory equal to the whole offset on
            // every call; a short read here is not detected.
            skipBuffer = new byte[this.bytesRead];
            bytesRead = inputStream.read(skipBuffer, 0, this.bytesRead);
            skipBuffer = null;
            bytesRead = inputStream.read(data, 0, length);
            // At end of stream read returns -1, which also subtracts one from the running total.
            this.bytesRead += bytesRead;
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        loader.onDataReceived(bytesRead);
        return bytesRead;
    }

    /**
     * Synchronized because each call closes this reader's previous stream and opens a new one.
     */
    public final synchronized int readAt(byte[] data, int length, ReadCallback callback, int position) {
        int totalRead = 0;

        try {
            if (stream != null) {
                stream.close();
            }
            stream = connection.openInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int remaining = 0;

        try {
            // In sequential mode the reader walks to position in 8192-byte reads through the
            // shared buffer, instead of relying on skip.
            if (sequential) {
                while (totalRead < position) {
                    remaining = position - totalRead < 8192 ? (position - totalRead) : 8192;
                    remaining = stream.read(buffer, 0, remaining);
                    if (remaining == -1) {
                        System.out.println("SKIPPED PAST EOF");
                        return -1;
                    }
                    totalRead += remaining;
                }
            } else {
                // The return value of skip is ignored, so a short skip leaves the read starting
                // early.
                stream.skip(position);
            }

            // One read may return fewer than length bytes; that case is only logged.
            totalRead = stream.read(data, 0, length);
            if (totalRead != length) {
                System.out.println("something fishy with the file");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        callback.onDataReceived(totalRead);
        return totalRead;
    }

    public final int size() {
        int size = -1;

        try {
            // fileSize is a long and is narrowed to int, so the result wraps for files of 2 GiB or
            // more.
            size = (int) connection.fileSize();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }
}
