package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip-compressed stream as its inflated bytes. The inflating is done by the host's
 * java.util.zip.
 */
public final class InflaterStream extends InputStream {
    private final InputStream source;

    public InflaterStream(InputStream in) throws IOException {
        // The gzip header is read here, so a bad header throws IOException from the constructor.
        source = new GZIPInputStream(in);
    }

    public final int read() throws IOException {
        return source.read();
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }

    /**
     * Closing also closes the wrapped stream.
     */
    public final void close() throws IOException {
        source.close();
    }
}
