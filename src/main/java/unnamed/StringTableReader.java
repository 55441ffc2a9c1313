package unnamed;

import java.io.UnsupportedEncodingException;

public final class StringTableReader {
    public byte[] data;
    public int offset;

    public StringTableReader(byte[] d) {
        data = d;
    }

    // Read a null-terminated string starting at current offset
    public final String readString() throws UnsupportedEncodingException {
        return readStringAt(offset);
    }

    // Read a null-terminated string starting at position p
    public final String readStringAt(int p) throws UnsupportedEncodingException {
        int end = p;
        // With no terminator, the string runs to the end of the array and offset ends up past the
        // data.
        try {
            while (data[end] != 0) {
                end++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        int length = end - p;
        // Moving past the terminator lets the next readString continue with the following string.
        offset = end + 1;
        return FileUtil.decodeUtf8(data, p, length);
    }
}
