package unnamed;

/**
 * Walks one block of a local map file that holds the entries of one cell. The block starts with
 * the cell: u8 cacheable (non-zero: keep the answers), u32 tile x, u32 tile y, u32 zoom step. Then
 * comes a run of chunks: u16 id, u8 flags (bit n set: level n carries data), u8 skip (non-zero:
 * the chunk is not final), followed by one data record (u32 length, bytes, then a string when the
 * file's kind is 1) for every set flag bit, lowest level first. The cursor stops once on every
 * level from 0 up to the highest set bit; Callback reads the records.
 */
public final class ChunkReader {
    public BitBuffer buffer;
    public boolean cacheable;
    public int tileX;
    public int tileY;
    public int level;
    public boolean hasMore;
    public int id;
    public int flags;
    public int shift;
    public boolean skipFlag;

    public ChunkReader(BitBuffer input, Profile entity, LevelLoader header) {
        this.buffer = input;
        // 13 bytes is the cell header: one u8 and three u32. A shorter block leaves hasMore false,
        // so the reader yields nothing.
        if (input.remaining() >= 13) {
            this.cacheable = input.readUByte() != 0;
            this.tileX = (int) input.readUInt32();
            this.tileY = (int) input.readUInt32();
            this.level = (int) input.readUInt32();
            // False when no full chunk header follows the cell header.
            this.hasMore = this.readChunk();
        }
    }

    private boolean readChunk() {
        // A chunk header needs four bytes.
        if (this.buffer.remaining() < 4) {
            return false;
        }
        this.id = this.buffer.readChar16();
        this.flags = this.buffer.readUByte();
        this.skipFlag = this.buffer.readUByte() != 0;
        // Every new chunk starts at level 0, whether or not flag bit 0 is set.
        this.shift = 0;
        return true;
    }

    /**
     * Moves to the next level of the chunk, or to the next chunk; false at the end of the block.
     */
    public final boolean advance() {
        // This stays non-zero while a higher flag bit remains. For example, flags 5 (bits 0 and 2)
        // visits levels 0, 1 and 2 and then reads the next chunk, even though bit 1 is clear.
        if ((this.flags >> (this.shift + 1)) != 0) {
            ++this.shift;
            return true;
        }
        return this.readChunk();
    }
}
