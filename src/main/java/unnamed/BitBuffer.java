/*
 * Reads and writes a byte array as a bit stream, most significant bit first, and as big-endian
 * byte fields. All of these share one cursor made of position (the byte index) and bitMask (the
 * next bit inside that byte, 128 for the first). Bit methods move the mask and roll into the next
 * byte after bit 1. Byte methods use position alone, so a bit read or write that stops mid-byte
 * needs alignByte before them. reset rewinds the cursor and rebuilds the string-table reader over
 * data, and readUtf8String takes its new position from that reader.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class BitBuffer {
    public byte[] data;
    public int position;
    /**
     * Always holds one bit, from 128 down to 1; 128 means the cursor sits on a byte boundary.
     */
    private int bitMask;
    /**
     * Built by reset over the current data, so it must be rebuilt with reset whenever data is
     * replaced.
     */
    private StringTableReader reader;

    public BitBuffer(byte[] data) {
        this.data = data;
        this.reset();
    }

    public BitBuffer(int size) {
        this.data = new byte[size];
        this.reset();
    }

    /**
     * A partly used byte is skipped whole; at a boundary position does not move.
     */
    public final void alignByte() {
        if (this.bitMask != 128) {
            ++this.position;
        }

        this.bitMask = 128;
    }

    /**
     * Only the low 8 bits of each char survive the shift in writeBits, and a zero byte ends the
     * text, which is what readString stops on.
     */
    public final void writeString(String text) {
        for (int index = 0; index < text.length(); ++index) {
            this.writeBits(text.charAt(index), 8);
        }

        this.writeBits(0, 8);
    }

    public final void writeBits(int value, int count) {
        // move the lowest count bits to the top so they are written most significant first
        for (value <<= 32 - count; count-- != 0;
                value <<= 1) {
            this.writeBit((value & Integer.MIN_VALUE) != 0);
        }

    }

    /**
     * Bits are cleared as well as set, so existing bytes can be overwritten in place.
     */
    public final void writeBit(boolean set) {
        if (set) {
            this.data[this.position] = (byte) (this.data[this.position] | this.bitMask);
        } else {
            this.data[this.position] = (byte) (this.data[this.position] & ~this.bitMask);
        }

        this.bitMask >>= 1;
        if (this.bitMask == 0) {
            this.bitMask = 128;
            ++this.position;
        }

    }

    /**
     * Returns position * 8 plus how far bitMask has moved from 128; for example, position 2 with
     * bitMask 16 gives 19.
     */
    public final int getBitPosition() {
        int bitPosition = this.position << 3;
        switch (this.bitMask) {
            case 1:
                return bitPosition + 7;
            case 2:
                return bitPosition + 6;
            case 4:
                return bitPosition + 5;
            case 8:
                return bitPosition + 4;
            case 16:
                return bitPosition + 3;
            case 32:
                return bitPosition + 2;
            case 64:
                return bitPosition + 1;
            case 128:
                return bitPosition;
            default:
                return bitPosition;
        }
    }

    public final void reset() {
        this.position = 0;
        this.bitMask = 128;
        this.reader = new StringTableReader(this.data);
    }

    public final int readBit() {
        boolean set = (this.data[this.position] & this.bitMask) != 0;
        this.bitMask >>= 1;
        if (this.bitMask == 0) {
            this.bitMask = 128;
            ++this.position;
        }

        return set ? 1 : 0;
    }

    /**
     * Builds the value most significant bit first; for example, bits 1, 0, 1 give 5. With more
     * than 32 bits the earliest ones are shifted out.
     */
    public final int readBits(int count) {
        int value;
        for (value = 0; count-- != 0; value = (value << 1) | readBit()) {
        }

        return value;
    }

    /**
     * Reads count bits as two's complement: the first bit gives the sign and count - 1 more bits
     * follow.
     */
    public final int readSignedBits(int count) {
        boolean signBit = (this.data[this.position] & this.bitMask) != 0;
        this.bitMask >>= 1;
        if (this.bitMask == 0) {
            this.bitMask = 128;
            ++this.position;
        }

        // a set sign bit starts the value as all ones
        int value = signBit ? 1 : 0;
        if (value == 1) {
            value = -1;
        }

        // The body and the update alternate, so count - 1 bits are read. For example, count 4 with
        // bits 1011 gives -1, -2, -3 and then -5; count 1 returns only the sign, -1 or 0.
        for (--count; count != 0;
                value = (value << 1) | readBit()) {
            --count;
        }

        return value;
    }

    /**
     * Byte-level reads copy from position and ignore bitMask.
     */
    public final byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(this.data, this.position, bytes, 0, length);
        this.position += length;
        return bytes;
    }

    /**
     * Reads four bytes big-endian, widened and masked, so FF FF FF FF gives 4294967295 rather than
     * -1.
     */
    public final long readUInt32() {
        int byte0 = (255 & this.data[this.position]) <<
                24;
        int byte1 = (255 & this.data[this.position + 1]) <<
                16;
        int byte2 = (255 & this.data[this.position + 2]) <<
                8;
        int byte3 = 255 & this.data[this.position + 3];
        this.position += 4;
        return (long) (byte0 | byte1 | byte2 | byte3) &
                4294967295L;
    }

    public final char readChar16() {
        int high = (255 & this.data[this.position]) <<
                8;
        int low = 255 & this.data[this.position + 1];
        this.position += 2;
        return (char) (high | low);
    }

    public final short readUByte() {
        int value = 255 & this.data[this.position];
        ++this.position;
        return (short) value;
    }

    public final String readString() {
        StringBuffer buffer = new StringBuffer();

        while ((char) this.data[this.position] != 0) {
            buffer.append((char) this.data[this.position]);
            ++this.position;
        }

        // Steps past the zero terminator so the next read starts after it.
        ++this.position;
        return buffer.toString();
    }

    public final String readUtf8String() {
        try {
            String text = this.reader.readStringAt(this.position);
            this.position = this.reader.offset;
            return text;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "UTF error";
        }
    }

    public final void skip(int count) {
        for (int index = 0; index < count; ++index) {
            ++this.position;
        }

    }

    /**
     * The bytes left between position and the end.
     */
    public final int remaining() {
        return -this.getOverflow();
    }

    /**
     * Positive once position has passed the end of data, and zero exactly at the end.
     */
    public final int getOverflow() {
        return this.position - this.data.length;
    }

    /**
     * getLength and getCapacity both report the array length.
     */
    public final int getLength() {
        return this.data.length;
    }

    public final int getCapacity() {
        return this.data.length;
    }
}
