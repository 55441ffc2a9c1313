/*
 * Loads one numbered block of a map file in two asynchronous FileReader reads: the 8-byte record
 * at header.dataIndexOffset + 4*index, whose two u32 values are this block's start and the next
 * block's start, then the block itself. state is 0 idle, 1 awaiting the record, 2 awaiting the
 * block.
 */
package unnamed;

// Reads an index entry first, then the data block that the entry points to.
public final class DataWriter implements ReadCallback {
    public FileReader stream;
    private Callback callback;
    public LevelLoader header;
    private int state;
    public BitBuffer buffer;
    public BitBuffer pending;

    public DataWriter(LevelLoader header, FileReader stream,
                        Callback callback) {
        this.header = header;
        buffer = new BitBuffer(8);
        this.callback = callback;
        this.stream = stream;
        state = 0;
        pending = null;
    }

    public final void readAt(int index) {
        requestRead(addressOf(index));
    }

    public final void requestRead(int address) {
        if (state == 400) {
            callback.onDataReceived(null);
        } else {
            state = 1;
            stream.readAt(buffer.data, buffer.getLength(),
                    this, address);
        }
    }

    public final void onDataReceived(int status) {
        if (state == 1) {
            state = 2;
            buffer.reset();
            int start = (int) buffer.readUInt32();
            int length;
            // Index 3 reads the record at offset + 12; values 1000 and 1500 then read 500 bytes
            // from 1000. Equal values mean an empty block and give null.
            if ((length = (int) buffer.readUInt32() - start) == 0) {
                System.out
                        .println("Empty buffer, that's bad");
                state = 0;
                callback.onDataReceived(null);
                return;
            }
            pending = new BitBuffer(length);
            stream.readAt(pending.data, pending.getLength(),
                    this, start);
            return;
        }
        if (state == 2) {
            state = 0;
            // The callback gets its own copy of the bytes, not pending's array.
            byte[] copy = new byte[pending.data.length];
            System
                    .arraycopy(pending.data, 0, copy, 0,
                            pending.data.length);
            BitBuffer result = new BitBuffer(copy);
            callback.onDataReceived(result);
        }
    }

    private int addressOf(int index) {
        return header.dataIndexOffset + index * 4;
    }
}
