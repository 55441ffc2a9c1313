/*
 * Exposes the protected buffer, count and position of a ByteArrayInputStream so callers can move
 * within, or shorten, reading over the same array.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class ExtendedByteStream extends ByteArrayInputStream {

    public ExtendedByteStream(byte[] buffer) {
        super(buffer);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final void setCount(int count) {
        // Reads stop at count bytes. A count beyond the array length throws
        // IllegalArgumentException.
        if (count > buf.length) {
            throw new IllegalArgumentException();
        } else {
            this.count = count;
            return;
        }
    }

    public final int getPosition() {
        return pos;
    }

    public final void setPosition(int position) {
        if (position > buf.length || position < 0) {
            throw new IllegalArgumentException();
        } else {
            // mark moves with pos, so a later reset() returns here rather than to an older mark.
            pos = position;
            mark = position;
            return;
        }
    }

    /**
     * A move outside 0 to buf.length throws from setPosition and leaves the position unchanged.
     */
    public final void skip(int numBytes) {
        setPosition(pos + numBytes);
    }
}
