package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the binary route (navigatorroute.bin): a 36-byte header, the 12-byte records that
 * Position walks, then the tables those records point into. All numbers are big-endian.
 *
 * Header: u16 format version, u16 maneuver count, u16 road-name count, u16 zone count, s32 length
 * of the record stream, then the first layer's definition (24 bytes, as an origin record).
 *
 * Each record starts with a u16 code:
 * 1 origin: s32 offset x, s32 offset y, code 2 (scale); the next record holds s16 start x, s16
 *   start y, u16 scale fraction, u32 scale, 2 pad. Its points follow it, in the new layer.
 * 3 segment marker: two points (s16 x, s16 y), pad, u8 speed in km/h.
 * 4 segment end: up to five s8 (dx, dy) steps from the last point; a 0,0 step ends the record.
 * 5 TDL end: 2 pad, s32 metres and s32 seconds to the destination from the point before it.
 * 6 nav point: pad, u8 speed, s16 x, s16 y, u16 maneuver index, 2 pad.
 * 7 road name: pad, u8 speed, s16 x, s16 y, 2 pad, u16 road-name index.
 *
 * Tables: maneuvers (u8 kind, u8 exit number, u8 visible, pad, s32 latitude, s32 longitude, s32
 * metres and s32 seconds to the destination, UTF road name), road names (UTF), zones (u16 first
 * maneuver, s32 metres before it, u16 last maneuver, s32 metres before it, u16 flags, UTF name).
 */
public final class RouteFileParser {

    /** Header and record stream, as Position reads them. */
    public byte[] bytes;
    public MiniMapLayer firstLayer;
    /** Maneuvers (TileInfo), in route order. */
    public Vector maneuvers;
    /** Road names (String). */
    public Vector roadNames;
    /** Zones (RouteEntry). */
    public Vector zones;

    /**
     * Reads the whole stream into memory first, because the header, the records and the tables are
     * then reached by seeking. A stream that ends early throws IOException.
     */
    public static final RouteFileParser read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        byte[] data = out.toByteArray();
        RouteFileParser parser = new RouteFileParser();
        ExtendedByteStream buffer = new ExtendedByteStream(data);
        StreamReader input = new StreamReader(buffer);
        // Skips the format version; nothing here depends on it.
        input.skip(2L);
        int maneuverCount = input.readUnsignedShort();
        int nameCount = input.readUnsignedShort();
        int zoneCount = input.readUnsignedShort();
        // The tables start right after the record stream. For example, a stream length of 120
        // gives end 156, which is ten 12-byte records after the 36-byte header.
        int end = 36 + input.readInt();

        // The tables are read before the records are walked, because nav-point and road-name
        // records look up their names in them.
        buffer.setPosition(end);
        parser.maneuvers = new Vector(maneuverCount);
        for (int i = 0; i < maneuverCount; i++) {
            int kind = input.readUnsignedByte();
            int exit = input.readUnsignedByte();
            boolean visible = input.readUnsignedByte() != 0;
            input.skip(1L);
            int lat = input.readInt();
            int lon = input.readInt();
            int distance = input.readInt();
            int time = input.readInt();
            // The maneuver's index is the group that zones refer to.
            TileInfo maneuver = new TileInfo(kind, input.readUTF(), 0, exit, visible, lat, lon, 0, 0, i);
            maneuver.distance = distance;
            maneuver.time = time;
            parser.maneuvers.addElement(maneuver);
        }
        parser.roadNames = new Vector(nameCount);
        for (int i = 0; i < nameCount; i++) {
            parser.roadNames.addElement(input.readUTF());
        }
        parser.zones = new Vector(zoneCount);
        for (int i = 0; i < zoneCount; i++) {
            int first = input.readUnsignedShort();
            int firstDistance = input.readInt();
            int last = input.readUnsignedShort();
            int lastDistance = input.readInt();
            int flags = input.readUnsignedShort();
            RouteEntry zone = new RouteEntry(first, firstDistance, flags, input.readUTF(), lastDistance);
            zone.lastManeuver = last;
            parser.zones.addElement(zone);
        }

        // Each layer keeps the speed and road name in force where it starts, for cursors that
        // enter it there.
        buffer.setPosition(12);
        // Offset 12 is the first layer's definition, which follows the 2+2+2+2+4 bytes of header
        // fields. Its points start at 36, after the definition's 24 bytes.
        MiniMapLayer layer = new MiniMapLayer(input, null, 0, 36, null);
        parser.firstLayer = layer;
        int speed = 0;
        String name = null;
        // Every record is 12 bytes. A position is re-set before each record, so a record that
        // reads fewer bytes does not shift the next one.
        for (int pos = 36; pos < end; pos += 12) {
            buffer.setPosition(pos);
            int code = input.readUnsignedShort();
            if (isOrigin(code)) {
                buffer.setPosition(pos);
                // An origin spans two records, the offsets and then the scale. Its points
                // therefore start at pos + 24, and the extra 12 skips the scale record.
                layer = new MiniMapLayer(input, layer, speed, pos + 24, name);
                pos += 12;
            } else if (isSegmentMarker(code)) {
                // Reads only the last byte of the marker, the speed, and passes over the two
                // points.
                buffer.setPosition(pos + 11);
                speed = input.readUnsignedByte();
            } else if (isExtended(code)) {
                // The code has been read. This skips the pad and takes the speed; the next skip
                // passes over x and y.
                input.skip(1L);
                speed = input.readUnsignedByte();
                input.skip(4L);
                if (isNavPoint(code)) {
                    // A nav point takes its road name from the maneuver it indexes. An index past
                    // the table throws ArrayIndexOutOfBoundsException.
                    name = ((TileInfo) parser.maneuvers.elementAt(input.readUnsignedShort())).label;
                } else {
                    input.skip(2L);
                    name = (String) parser.roadNames.elementAt(input.readUnsignedShort());
                }
            }
        }
        // Only the header and record stream are kept; the tables live on as the parsed vectors.
        parser.bytes = new byte[end];
        System.arraycopy(data, 0, parser.bytes, 0, end);
        return parser;
    }

    public static final boolean isOrigin(int code) {
        return code == 1;
    }

    /**
     * Code 2 is the scale record that follows each origin.
     */
    public static final boolean isWaypointMarker(int code) {
        return code == 2;
    }

    public static final boolean isSegmentMarker(int code) {
        return code == 3;
    }

    public static final boolean isSegmentEnd(int code) {
        return code == 4;
    }

    public static final boolean isTdlEnd(int code) {
        return code == 5;
    }

    public static final boolean isNavPoint(int code) {
        return code == 6;
    }

    /** Records that carry a speed, a point and a name: nav points and road names. */
    public static final boolean isExtended(int code) {
        return code == 6 || code == 7;
    }
}
