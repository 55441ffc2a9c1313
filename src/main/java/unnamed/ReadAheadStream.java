/*
 * Wraps an input stream with a fixed-size buffer. The bytes from bufferPos up to bufferLimit have
 * been read from the source but not yet returned, and fill replaces them with one read from the
 * source once they run out. The single-byte and array reads serve from the buffer and call fill
 * only when it is empty, while readFully and skip drain the buffer and then go to the source
 * directly. eof is sticky: once end of stream, an I/O error or close sets it, reads return -1 and
 * readFully throws EOFException without touching the source.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ReadAheadStream extends InputStream {
    public InputStream source;
    public final byte[] buffer;
    public int bufferLimit;
    public int bufferPos;
    public boolean eof;

    public ReadAheadStream(InputStream source, int bufferSize, String name) {
        this.source = source;
        // bufferLimit and bufferPos start at 0, so the first read triggers a fill.
        this.buffer = new byte[bufferSize];
        toString();
    }

    public final int available() throws IOException {
        // Counts the buffered bytes plus whatever the source reports.
        return this.bufferLimit - this.bufferPos + this.source.available();
    }

    public final int read() throws IOException {
        // Loops because fill may return 0 bytes; the loop exits on data or once fill has set eof.
        while (true) {
            if (this.eof) {
                return -1;
            }

            if (this.bufferLimit - this.bufferPos > 0) {
                return this.buffer[this.bufferPos++] & 255;
            }

            this.fill();
        }
    }

    public final int read(byte[] target, int offset, int length) throws IOException {
        // Nothing is asked for, so nothing is read: a fill here would drop the buffered bytes.
        if (length == 0) {
            return 0;
        }

        while (true) {
            if (this.eof) {
                return -1;
            }

            int copied;
            // Returns as soon as any buffered bytes are copied, so a call may return fewer than
            // length bytes.
            if ((copied = this.readFromBuffer(target, offset, length)) > 0) {
                return copied;
            }

            this.fill();
        }
    }

    public final int read(byte[] target) throws IOException {
        return this.read(target, 0, target.length);
    }

    public final long skip(long count) throws IOException {
        if (count < 1L) {
            return 0L;
        }

        int buffered = this.bufferLimit - this.bufferPos;
        // Example: with 10 bytes buffered, skipping 4 only moves bufferPos. Skipping 25 empties
        // the buffer, asks the source to skip 15, and returns 10 plus whatever the source skipped.
        if (count <= buffered) {
            this.bufferPos = (int) (this.bufferPos + count);
            return count;
        }

        long rest = count - buffered;
        this.bufferPos = this.bufferLimit;
        // whatever is not buffered is skipped on the underlying stream
        return buffered + this.source.skip(rest);
    }

    public final void readFully(byte[] target, int offset, int length) throws EOFException, IOException {
        // Bounds are checked before anything is read; a bad offset or length throws
        // IndexOutOfBoundsException.
        if (offset >= 0 && length >= 0 && offset + length <= target.length) {
            if (length < 1) {
                return;
            }

            if (this.eof) {
                throw new EOFException();
            }

            int copied = this.readFromBuffer(target, offset, length);
            int remaining = length - copied;
            int position = offset + copied;

            // the rest is read straight from the underlying stream, bypassing the buffer
            while (remaining > 0) {
                int read;
                // The source may return fewer bytes than asked, so the loop runs until remaining
                // reaches 0. End of stream sets eof and throws, and the bytes copied so far are
                // left in target.
                if ((read = this.source.read(target, position, remaining)) == -1) {
                    this.eof = true;
                    throw new EOFException();
                }

                remaining -= read;
                position += read;
            }

            return;
        }

        throw new IndexOutOfBoundsException();
    }

    public final void readFully(byte[] target) throws EOFException, IOException {
        this.readFully(target, 0, target.length);
    }

    public final boolean markSupported() {
        return false;
    }

    public final void close() throws IOException {
        // eof is set first, so later reads return -1 instead of touching the closed source.
        this.eof = true;
        this.source.close();
    }

    /**
     * The read methods call this only once the buffer is empty. At end of stream, bufferPos and
     * bufferLimit are left unchanged.
     */
    public final int fill() throws IOException {
        try {
            int read;
            if ((read = this.source.read(this.buffer)) == -1) {
                this.eof = true;
            } else {
                this.bufferPos = 0;
                this.bufferLimit = read;
            }

            return read;
        } catch (IOException e) {
            // An I/O error also ends the stream, so later reads return -1 rather than retrying.
            this.eof = true;
            throw e;
        }
    }

    /**
     * Copies at most the buffered count; for example, asking for 100 with 30 buffered copies 30
     * and advances bufferPos by 30. Returns 0 when nothing is buffered.
     */
    public final int readFromBuffer(byte[] target, int offset, int length) {
        int buffered;
        if ((buffered = this.bufferLimit - this.bufferPos) > 0) {
            if (length > buffered) {
                length = buffered;
            }

            System.arraycopy(this.buffer, this.bufferPos, target, offset, length);
            this.bufferPos += length;
            return length;
        } else {
            return 0;
        }
    }
}
