/*
 * Data input stream that adds a reader for a big-endian unsigned 32-bit value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamReader extends DataInputStream {
    public StreamReader(InputStream is) {
        super(is);
    }

    /**
     * Joins two unsigned shorts into a long, so the result is never negative; shorts 0x0001 and
     * 0x0002 give 65538.
     */
    public final long readUInt32() throws IOException {
        return (((long)this.readUnsignedShort() << 16) |
            (long)this.readUnsignedShort());
    }
}
