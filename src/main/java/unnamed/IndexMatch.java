package unnamed;

/**
 * One entry of a layer in the map description: the largest zoom it is shown at (key), the zoom
 * step it belongs to (page, or every step when parent is 0xFFFFFFFF) and what it shows (kind, id);
 * entries of different steps with the same kind and id show the same content.
 */
public final class IndexMatch {
    public int key;
    public int page;
    /**
     * Kept as long so that the u32 value 0xFFFFFFFF stays positive.
     */
    public long parent;
    public char kind;
    public long id;

    /**
     * Reads u32 key, u8 page, u32 parent, u16 kind and u32 id, in this order.
     */
    public final void readFrom(BitBuffer buffer) {
        // The u32 key is narrowed to int, so values above 0x7FFFFFFF turn negative.
        this.key = (int) buffer.readUInt32();
        this.page = buffer.readUByte();
        this.parent = buffer.readUInt32();
        // kind is a u16, which char holds unsigned.
        this.kind = buffer.readChar16();
        this.id = buffer.readUInt32();
    }
}
