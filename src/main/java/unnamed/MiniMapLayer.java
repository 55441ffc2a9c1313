package unnamed;

import java.io.IOException;

public final class MiniMapLayer {

    public final int offsetX;
    public final int offsetY;
    public final float scaleX;
    public final float scaleY;

    public final short widthTiles;
    public final short heightTiles;

    public int dataOffset;
    public String label;
    public MiniMapLayer parent;
    public MiniMapLayer prevNode;
    public int depth;

    /**
     * x = longitude*scaleX - offsetX; toScreenX inverts this using scaleY in place of 1/scaleX.
     */
    public final int toPixelX(float longitude) {
        return (int) (longitude * scaleX - offsetX);
    }

    public final int toScreenX(int pixelX) {
        return (int) ((pixelX + offsetX) * scaleY);
    }

    public final int toPixelY(float latitude) {
        // 6378137 is the WGS84 equatorial radius in metres, used as the y scale.
        return (int) (latitude * 6378137F - offsetY);
    }

    public final int toScreenY(int pixelY) {
        return (int) ((pixelY + offsetY) * 107.17319F);
    }

    public final void render(Position pos) throws IOException {
        pos.header = this;
        pos.dx = widthTiles;
        pos.dy = heightTiles;
        pos.count = depth;
        pos.name = label;
        pos.state = 1;
        pos.buffer.setPosition(dataOffset);
        pos.advance(false);
    }

    public final void renderBack(Position pos) {
        pos.header = parent;
        pos.dx = 0;
        pos.dy = 0;
        pos.count = depth;
        pos.name = label;
        pos.state = 1;
        pos.code = 1022;
        // The stream is placed 0x18 bytes before this layer's dataOffset; dataOffset must be at least
        // 0x18, or setPosition throws.
        pos.buffer.setPosition(dataOffset - 0x18);
    }

    /**
     * Record: a short that is skipped, origin x and y as ints, a marker word, width and height, a
     * 16-bit fraction and a 32-bit integer scale.
     */
    public MiniMapLayer(StreamReader buf, MiniMapLayer parent, int depth, int dataOffset, String label) throws IOException {
        this.depth = depth;
        this.label = label;
        this.dataOffset = dataOffset;

        buf.readShort();
        offsetX = buf.readInt();
        offsetY = buf.readInt();
        int trailer = buf.readUnsignedShort();
        if (!RouteFileParser.isWaypointMarker(trailer))
            throw new IOException("MiniMap.MiniMap(): no SCALE after ORIGO");
        widthTiles = buf.readShort();
        heightTiles = buf.readShort();

        int fraction = buf.readUnsignedShort();
        float layerScale = (float) buf.readUInt32();

        // scaleX: longitude = (pixel + offsetX)/scaleX
        scaleX = layerScale + fraction / 65536F;
        // scaleY = 2^32 / (2*pi*scaleX); for example, a scaleX of 1.5 gives about 455,743,000.
        scaleY = (65536F * 65536F) / (6.2831855F * scaleX);

        if (parent != null)
            parent.prevNode = this;// fwd link at parent layer
        this.parent = parent; // reverse link at child layer
    }
}
