/*
 * Loads one text entry from a file in two asynchronous reads: first the pair of 32-bit offsets at
 * the entry's slot in a key index, then the bytes between them from the text area. Each outcome
 * goes to the BisectSearch listener as 0 or -1. State 1 means the index read is pending, 2 the
 * text read, 0 idle and 400 a failed read. request starts the chain, onDataReceived advances it,
 * and setIndex drops the cached result when the index changes.
 */
package unnamed;

public final class ChunkLoader extends TextKey implements ReadCallback {
    private FileReader source;
    private BisectSearch listener;
    private LevelLoader header;
    private int expectedLength;
    private int state;
    private int textLength;
    private BitBuffer buffer;

    public ChunkLoader(FileReader source, BisectSearch listener, LevelLoader header) {
        // The index buffer holds (keyEntryBits * 2) / 8 bytes, enough for the two 32-bit offsets
        // read in onDataReceived.
        this.buffer = new BitBuffer((header.keyEntryBits * 2) / 8);
        this.source = source;
        allocate(header.maxKeyLength + 1);
        this.expectedLength = header.maxKeyLength + 1;
        this.listener = listener;
        this.header = header;
        this.state = 0;
    }

    private void allocate(int size) {
        this.bytes = new byte[size];
        // capacity records the length of bytes and is compared with expectedLength in request.
        this.capacity = size;
    }

    public final int offsetFor(int index) {
        // Entries are keyEntryBits / 8 bytes wide; e.g. 32-bit entries, index 5 and keyIndexOffset
        // 100 give offset 120.
        return ((this.header.keyEntryBits / 8) * index) + this.header.keyIndexOffset;
    }

    public final boolean request() {
        // An entry that is already loaded is answered at once with success and no read; the false
        // result tells the caller that nothing was started.
        if (this.valid) {
            this.listener.onResponse(this, 0);
            return false;
        }
        if (this.state == 400) {
            System.out.println("[SFDFI]: In PERMANENT_ERROR state");
            this.listener.onResponse(this, -1);
        }
        if (this.capacity < this.expectedLength) {
            allocate(this.expectedLength + 1);
        }
        this.state = 1;
        this.source.readAt(this.buffer.data, this.buffer.getLength(), this, offsetFor(this.index));
        return true;
    }

    @Override
    public final void onDataReceived(int bytesRead) {
        if (bytesRead > 0) {
            if (this.state == 1) {
                this.state = 2;
                this.buffer.reset();
                this.textOffset = (int) this.buffer.readUInt32();
                // Chunk length is the next offset minus this one; e.g. 120 and 200 give 80 bytes,
                // read from keyTextOffset + 120.
                this.textLength = ((int) this.buffer.readUInt32()) - this.textOffset;
                // Zeroing the whole array leaves no bytes from a longer earlier entry after the
                // new, shorter text.
                for (int counter = 0; counter < this.bytes.length; counter++) {
                    this.bytes[counter] = 0;
                }
                this.source.readAt(this.bytes, this.textLength, this, this.header.keyTextOffset + this.textOffset);
                return;
            }
            if (this.state == 2) {
                this.valid = true;
                this.state = 0;
                this.listener.onResponse(this, 0);
                return;
            }
            return;
        }
        this.state = 400;
        this.listener.onResponse(this, -1);
    }

    public final void setIndex(int index) {
        if (this.index != index) {
            this.index = index;
            // Integer.MAX_VALUE marks the text offset as unknown until the next index read;
            // setting the same index again keeps the cached text.
            this.textOffset = Integer.MAX_VALUE;
            this.valid = false;
        }
    }
}
