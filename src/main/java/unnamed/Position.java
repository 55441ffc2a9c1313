package unnamed;

import java.io.IOException;

/**
 * Cursor over 12-byte records. state 0 = end of data, 1 = read the next record, 2 = segment
 * marker, 3 = segment deltas, 4 = reading.
 */
public class Position {

    private final RouteFileParser source;
    public ExtendedByteStream buffer;
    public StreamReader input;
    public MiniMapLayer header;
    public short dx;
    public short dy;
    public int metresToEnd;
    public int secondsToEnd;
    public int count;
    public int state;
    public int code;
    public String name;
    public TileInfo tile;

    public Position(RouteFileParser owner) throws IOException {
        // The first advance runs with false, so marked records get no point read here.
        boolean readMarked = false;
        source = owner;
        buffer = new ExtendedByteStream(owner.bytes);
        input = new StreamReader(buffer);
        // Skip the 36-byte header
        input.skip(36L);
        header = owner.firstLayer;
        state = 1;
        advance(readMarked);
    }

    public final int getSpeed() {
        int result;
        if (count <= 0) {
            // A non-positive count falls back to 130.
            result = 130;
        } else {
            result = count;
        }
        return result;
    }

    public final boolean isOnRoute() {
        // A point with a speed of its own lies on a road of the route.
        return count > 0;
    }

    public final boolean isSpecial() {
        return RouteFileParser.isNavPoint(code);
    }

    public final boolean isMarked() {
        return RouteFileParser.isTdlEnd(code);
    }

    // Iteratively parse records to get segment data
    public void advance(boolean readMarked) throws IOException {
        if (state == 0) {
            return;
        }
        boolean done;
        do {
            // The loop repeats while done is true and exits after a pass that leaves it false.
            done = false;
            switch (state) {
            case 1:
                // Falls through into case 4 on purpose.
                state = 4;
            case 4:
                readNext();
                if (state != 0) {
                    if (RouteFileParser.isSegmentMarker(code)) {
                        state = 2;
                        done = true;
                    } else if (RouteFileParser.isSegmentEnd(code)) {
                        state = 3;
                        done = true;
                    } else if (readMarked && isMarked()) {
                        // Code(2) + skip(2) + two ints(8) fill exactly one 12-byte record.
                        input.skip(2L);
                        metresToEnd = input.readInt();
                        secondsToEnd = input.readInt();
                        state = 1;
                    } else if (RouteFileParser.isExtended(code)) {
                        readFields();
                        state = 1;
                    } else {
                        // Records of other kinds are padded out, and the loop moves on to the next
                        // record.
                        skipRecord();
                        done = true;
                    }
                }
                break;

            case 2:
                dx = input.readShort();
                dy = input.readShort();
                // The trailing skip byte and count are read only when exactly two bytes of the
                // record remain.
                if (paddingRemaining() == 2) {
                    input.skip(1L);
                    count = input.readUnsignedByte();
                    state = 1;
                }
                break;

            case 3:
                // A zero delta pair ends the current segment; reading continues with the next record.
                byte stepX = input.readByte();
                byte stepY = input.readByte();
                if (stepX == 0 && stepY == 0) {
                    skipRecord();
                    done = true;
                    state = 4;
                    break;
                }
                dx += stepX;
                dy += stepY;
                // Otherwise state stays 3, and the next call reads another delta pair from the
                // same record.
                if (paddingRemaining() == 0) {
                    state = 1;
                }
                break;
            }
        } while (done);
    }

    // Advance to the next navigation point, skipping other records
    public final void advanceFully() throws IOException {
        // The current record already counts when it is a navigation point; past the end of the
        // data there is none to find.
        if (isSpecial() || state == 0) {
            return;
        }
        boolean done = true;
        do {
            switch (state) {
            case 2:
            case 3:
                // Abandons the rest of the current segment record.
                skipRecord();
                state = 1;
                // fall through
            case 1:
                state = 4;
                // fall through
            case 4:
                readNext();
                // Stops at the end of data, leaving state 0.
                if (state == 0) {
                    done = false;
                    break;
                }
                if (RouteFileParser.isNavPoint(code)) {
                    readFields();
                    state = 1;
                    done = false;
                } else {
                    skipRecord();
                }
                break;
            }
        } while (done);
    }

    // Read next record from the stream, handling origin resets
    public final void readNext() throws IOException {
        if (state == 0) {
            return;
        }
        if (buffer.available() == 0) {
            state = 0;
            return;
        }
        code = input.readUnsignedShort();
        if (RouteFileParser.isOrigin(code)) {
            // An origin record moves to the previous header node, resets dx/dy to its tile size,
            // jumps to its data offset and reads again.
            header = header.prevNode;
            dx = header.widthTiles;
            dy = header.heightTiles;
            buffer.setPosition(header.dataOffset);
            readNext();
        }
    }

    // Skip the remaining padding bytes to complete the record
    public final void skipRecord() throws IOException {
        buffer.skip(paddingRemaining());
    }

    // Calculate how many padding bytes remain to complete the 12-byte record
    public final int paddingRemaining() {
        int pos = buffer.getPosition();
        // For example, position 40 needs 48 - 40 = 8 bytes, and position 48 needs 0.
        if (pos % 12 == 0) {
            return 0;
        }
        int complete = 12 * (pos / 12);
        return complete + 12 - pos;
    }

    // Read the record fields; navigation points reference a tile, others a string
    public final void readFields() throws IOException {
        // Layout: code(2), skip(1), count(1), dx(2), dy(2), then index and 2 padding bytes in
        // either order, for 12 bytes total.
        input.skip(1L);
        count = input.readUnsignedByte();
        dx = input.readShort();
        dy = input.readShort();
        if (RouteFileParser.isNavPoint(code)) {
            int index = input.readUnsignedShort();
            // Look up tile by index from the parser's tile table
            tile = (TileInfo) source.maneuvers.elementAt(index);
            name = tile.label;
            input.skip(2L);
        } else {
            input.skip(2L);
            int index = input.readUnsignedShort();
            name = (String) source.roadNames.elementAt(index);
        }
    }

    public final boolean hasNext() {
        boolean result;
        if (state != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public final boolean isSpecialTile() {
        // isSpecial is checked first so that tile is read only for navigation point codes.
        return isSpecial() && tile.kind == 10;
    }

    // Get X coordinate by calling header.toScreenX(dx)
    public final int getX() {
        return header.toScreenX(dx);
    }

    // Get Y coordinate by calling header.toScreenY(dy)
    public final int getY() {
        return header.toScreenY(dy);
    }

    public final void copyFrom(Position other) {
        // Buffer offsets are only meaningful within the same parser's bytes. A different parser
        // throws IllegalArgumentException.
        if (other.source != source) {
            throw new IllegalArgumentException();
        }
        header = other.header;
        dx = other.dx;
        dy = other.dy;
        count = other.count;
        tile = other.tile;
        name = other.name;
        metresToEnd = other.metresToEnd;
        secondsToEnd = other.secondsToEnd;
        state = other.state;
        code = other.code;
        // Only the read position is copied; buffer and input remain this object's own.
        buffer.setPosition(other.buffer.getPosition());
    }
}
