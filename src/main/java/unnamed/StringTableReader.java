package unnamed;

import java.io.UnsupportedEncodingException;

public final class StringTableReader {
    public byte[] data;
    public int offset;

    public StringTableReader(byte[] data) {
        this.data = data;
    }

    // Read a null-terminated string starting at current offset
    public final String readString() throws UnsupportedEncodingException {
        return readStringAt(offset);
    }

    // Read a null-terminated string starting at the given position
    public final String readStringAt(int position) throws UnsupportedEncodingException {
        int end = position;
        // With no terminator, the string runs to the end of the array and offset ends up past the
        // data.
        try {
            while (data[end] != 0) {
                end++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        int length = end - position;
        // Moving past the terminator lets the next readString continue with the following string.
        offset = end + 1;
        return FileUtil.decodeUtf8(data, position, length);
    }
}
