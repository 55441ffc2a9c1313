package unnamed;

public final class ChunkHeader
{
    public int layerId = Integer.MAX_VALUE;
    public String label;
    public int maxAge = 0;
    public boolean visible;
    public boolean enabled = true;
    public int cachePolicy;

    public ChunkHeader() { visible = true; }
    public final void read(BitBuffer stream)
    {
        stream.alignByte();
        int bytes = 0;
        // The leading length counts what follows it, tallied the same way as bytes. Whatever this
        // reader does not consume is skipped.
        int length = (int) stream.readUInt32();
        layerId = (int) stream.readUInt32();
        bytes += 4;
        label = stream.readString();
        bytes += label.length() + 1;
        maxAge = (int) stream.readUInt32();
        bytes += 4;
        // unused bits around the signed cache policy (0 keeps the layer's tiles, below 0 fetches
        // them without keeping, above 0 neither prefetches nor keeps them)
        stream.readBit();
        stream.readBit();
        cachePolicy = stream.readSignedBits(8);
        stream.readBit();
        visible = stream.readBit() == 1;
        enabled = stream.readBit() == 1;
        stream.alignByte();
        // The 13 flag bits fill two bytes after alignment. For example, label "abc" with a length
        // of 20 gives 14 bytes read and 6 skipped.
        bytes += 2;
        stream.skip(length - bytes);
    }

}
