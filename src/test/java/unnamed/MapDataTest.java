package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

import navserver.MapData;
import navserver.NavServer;

/** The map-data formats: request keys, TMap reply records, the map description and tile records. */
public class MapDataTest {

    /** The stand-in server's map data, drawn from its places. */
    private static final MapData MAP = standIn();

    /**
     * Built once from the places.txt resource. The IOException is rethrown unchecked because a
     * static field initialiser cannot throw a checked exception.
     */
    private static MapData standIn() {
        try {
            return new MapData(new NavServer(NavServer.class.getResourceAsStream("places.txt")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payload the stand-in server answers for one key. */
    static byte[] served(String key) {
        // The request body is 8 leading bytes, then the key, then one zero byte left by the
        // array's default value.
        byte[] body = new byte[8 + key.length() + 1];
        System.arraycopy(key.getBytes(), 0, body, 8, key.length());
        byte[] reply = MAP.answer(body);
        // A reply record is the key, a zero byte, a 4-byte length and the payload, so the payload
        // starts key.length() + 5 bytes in. For example "Gx" then 0, then 0,0,0,3, then 1,2,3
        // carries the 3-byte payload {1, 2, 3}.
        return Arrays.copyOfRange(reply, key.length() + 5, reply.length);
    }

    private static Filter description(byte[] data) {
        Filter map = new Filter();
        assertTrue(map.parse(new BitBuffer(data), null));
        return map;
    }

    /**
     * Pads to a byte boundary first so the last partial byte is counted in position.
     */
    private static byte[] written(BitBuffer b) {
        b.alignByte();
        return Arrays.copyOf(b.data, b.position);
    }

    /**
     * Builds an HTTP reply whose Content-Length is the sum of the record lengths, with the headers
     * ended by an empty line.
     */
    private static ReadAheadStream reply(String head, byte[]... records) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        int length = 0;
        for (byte[] r : records) {
            length += r.length;
        }
        in.write((head + "\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
        for (byte[] r : records) {
            in.write(r);
        }
        return new ReadAheadStream(new ByteArrayInputStream(in.toByteArray()), 1024, "test");
    }

    @Test
    public void keysCarryTheRequestAndTheirFirstLetterClassifiesThem() {
        // Title form starts with 'C' and lower form with 'c'; description keys use 'D' and 'd'. A
        // non-empty version is appended after a '-'.
        assertEquals("CX-3-javasouthend", NameFormatter.formatTitle(3, "javasouthend", ""));
        assertEquals("cX-3-javasouthend", NameFormatter.formatLower(3, "javasouthend", ""));
        assertEquals("DX-3-javasouthend", Filter.buildKey(3, "javasouthend", "", false));
        assertEquals("dX-3-javasouthend", Filter.buildKeyPlain(3, "javasouthend", ""));
        assertEquals("DX-3-javasouthend-v2", Filter.buildKey(3, "javasouthend", "v2", false));
        // map 1, layer 0, entry 2, language 1, step 3, tile (5, -1): the route pair only counts on layer 1
        Profile tile = new Profile();
        // The tile y of -1 appears as ffffffff, its 32-bit two's complement in hex. On layer 1 the
        // key starts with 'T' and ends with 00000007 and 00000008 for the route pair.
        tile.init(1, true, 0, 1, 2, 1, 5, -1, 3, new IntPair(7, 8));
        assertEquals("G00010002010300000005ffffffff", tile.getKey());
        // With the second argument false the key's letter becomes 'F' instead of 'G'.
        tile.init(1, false, 0, 1, 2, 1, 5, -1, 3, null);
        assertEquals('F', tile.getKey().charAt(0));
        tile.init(1, true, 1, 0, 0, 4, 5, -1, 3, new IntPair(7, 8));
        assertEquals("T00010100040300000005ffffffff0000000700000008", tile.getKey());
        // 'T' keys are references and not floating, 'c' and 'd' keys are floating, and a 'b' key
        // is a byte key.
        assertTrue(FieldDescriptor.isReference(tile.getKey()));
        assertFalse(FieldDescriptor.isFloating(tile.getKey()));
        assertTrue(FieldDescriptor.isFloating("cX-3-javasouthend") && FieldDescriptor.isFloating("dX-3-javasouthend"));
        assertTrue(FieldDescriptor.isByte("bcity.png"));
    }

    @Test
    public void replyRecordsReachTheirRequestsAndOnlyTilesAreCached() throws Exception {
        // A pipeline from a GameWorld built with null parts. Its out stream is replaced below, so
        // the request is only captured in memory.
        HttpPipeline pipe = new GameWorld(null, null, null, "http://127.0.0.1:12211", "TMap", 0, false).pipeline;
        Profile geometry = new Profile();
        geometry.init(1, true, 0, 1, 0, 1, 5, 6, 3, null);
        Profile names = new Profile();
        names.init(1, true, 0, 0, 0, 0, 5, 6, 3, null);
        Session2[] sent = {new Session2("CX-0-javasouthend"), new Session2("DX-0-javasouthend"),
            new Session2(geometry), new Session2(names)};
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        pipe.out = wire;
        for (int i = 0; i < sent.length; i++) {
            pipe.enqueue(sent[i]);
        }
        // sendPending writes one POST carrying all four keys. Its Content-Length must match the
        // bytes after the empty line.
        pipe.sendPending();
        String request = new String(wire.toByteArray(), "ISO-8859-1");
        int body = request.indexOf("\r\n\r\n") + 4;
        assertTrue(request.startsWith("POST /TMap HTTP/1.1\r\n"));
        assertTrue(request.contains("\r\nContent-Length: " + (request.length() - body) + "\r\n"));
        byte[] answer = MAP.answer(request.substring(body).getBytes("ISO-8859-1"));
        // a record for a key nobody asked for is skipped
        pipe.input = reply("HTTP/1.1 200 OK", new byte[] {'G', 'x', 0, 0, 0, 0, 3, 1, 2, 3}, answer);
        RequestQueue2 results = new RequestQueue2();
        MemoryCache cache = new MemoryCache();
        // The cache is loaded before the pipeline can store into it.
        cache.load();
        // Results come out in the order the keys were sent, each as {payload, page}, so result[1]
        // must be the sent page itself.
        pipe.processResponse(results, cache, null);
        byte[][] payload = new byte[sent.length][];
        for (int i = 0; i < sent.length; i++) {
            Object[] result = (Object[]) results.poll();
            assertSame(sent[i].page, result[1]);
            payload[i] = (byte[]) result[0];
        }
        // Nothing beyond the four results is queued, and every key has been answered.
        assertNull(results.poll());
        assertFalse(pipe.hasPending());
        // The payload for the C key is 4 bytes long.
        assertEquals(4, payload[0].length);
        Filter map = description(payload[1]);
        for (int i = 2; i < 4; i++) {
            MapLayer tile = new MapLayer();
            tile.layerInfo = sent[i].page;
            // Each tile payload must load against the description parsed from the D reply.
            assertTrue(tile.load(new BitBuffer(payload[i]), map, false));
        }
        // checksums and descriptions are stored by the map engine, with their CRC
        assertFalse(cache.contains("CX-0-javasouthend") || cache.contains("DX-0-javasouthend"));
        // The geometry tile's bytes are cached under its key, with stamp 0.
        assertArrayEquals(payload[2], cache.get(geometry.getKey()));
        assertEquals(0, cache.getStampOf(geometry.getKey()));
    }

    @Test
    public void aReplyWithAnErrorStatusLeavesTheKeysPending() throws Exception {
        HttpPipeline pipe = new GameWorld(null, null, null, "http://127.0.0.1:12211", "TMap", 0, false).pipeline;
        pipe.out = new ByteArrayOutputStream();
        pipe.enqueue(new Session2("CX-0-javasouthend"));
        pipe.sendPending();
        // A 503 with no body delivers nothing, and the key stays pending so it can be sent again.
        pipe.input = reply("HTTP/1.1 503 Service Unavailable");
        RequestQueue2 results = new RequestQueue2();
        pipe.processResponse(results, new MemoryCache(), null);
        assertNull(results.poll());
        assertTrue(pipe.hasPending());
    }

    /**
     * A reply that announces the server will close still comes whole on this connection, and a
     * reply whose body ends early delivers nothing and leaves its key pending.
     */
    @Test
    public void aClosingReplyIsReadWholeAndATruncatedOneLeavesItsKeyPending() throws Exception {
        RequestQueue2 results = new RequestQueue2();
        HttpPipeline closing = new GameWorld(null, null, null, "http://127.0.0.1:1", "TMap", 0, false).pipeline;
        closing.out = new ByteArrayOutputStream();
        closing.enqueue(new Session2("CX-0-javasouthend"));
        closing.sendPending();
        // not running: a reconnect is tried once, not until it works
        closing.running = false;
        // The record is the key, a zero byte, the length 0,0,0,1 and the one-byte payload 7.
        closing.input = reply("HTTP/1.1 200 OK\r\nConnection: close", "CX-0-javasouthend\0\0\0\0\1\7".getBytes());
        closing.processResponse(results, new MemoryCache(), null);
        assertArrayEquals(new byte[] {7}, (byte[]) ((Object[]) results.poll())[0]);

        HttpPipeline cut = new GameWorld(null, null, null, "http://127.0.0.1:1", "TMap", 0, false).pipeline;
        cut.out = new ByteArrayOutputStream();
        cut.enqueue(new Session2("CX-0-javasouthend"));
        cut.sendPending();
        // Content-Length announces 23 bytes but only 19 follow (the 17-byte key and two zero
        // bytes), so the body ends early.
        byte[] ends = "HTTP/1.1 200 OK\r\nContent-Length: 23\r\n\r\nCX-0-javasouthend\0\0".getBytes();
        cut.input = new ReadAheadStream(new ByteArrayInputStream(ends), 1024, "test");
        cut.processResponse(results, new MemoryCache(), null);
        assertNull(results.poll());
        assertTrue(cut.hasPending());
    }

    /** The pages of a prefetch batch wait for their reply; an expiry check passes over them. */
    @Test
    public void anExpiryCheckPassesOverABatchsPages() throws Exception {
        HttpPipeline pipe = new GameWorld(null, null, null, "http://127.0.0.1:12211", "TMap", 0, false).pipeline;
        pipe.out = new ByteArrayOutputStream();
        Hashtable batch = new Hashtable();
        Profile tile = new Profile();
        tile.init(1, true, 0, 1, 0, 1, 5, 6, 3, null);
        batch.put(tile.getKey(), tile);
        // Once the batch is sent, resendExpired must leave its page pending.
        assertTrue(pipe.sendBatch(batch, 150));
        pipe.resendExpired();
        assertTrue(pipe.hasPending());
    }

    /** Reading into no room reads nothing and keeps what is buffered. */
    @Test
    public void anEmptyReadKeepsTheBufferedBytes() throws Exception {
        // A two-byte buffer: 'a' is read and 'b' stays buffered.
        ReadAheadStream in = new ReadAheadStream(new ByteArrayInputStream("abcd".getBytes()), 2, "test");
        assertEquals('a', in.read());
        // A zero-length read returns 0, not -1, and consumes nothing.
        assertEquals(0, in.read(new byte[0], 0, 0));
        assertEquals('b', in.read());
    }

    @Test
    public void mapDescriptionPlacesTilesByLayerAndStep() {
        Filter map = description(served("DX-1-javasouthend"));
        assertEquals(2, map.layerCount);
        // Layer id 1 is at index 1; an unknown id such as 7 gives -1.
        assertEquals(1, map.layerIndexOf(1));
        assertEquals(-1, map.layerIndexOf(7));
        assertEquals(6, map.baseLevel);
        assertEquals(3, map.gridSize);
        assertTrue(map.isEnabledIndex(1) && map.isVisible(1));
        assertEquals(0, map.cachePolicy(1));
        assertEquals("a road's style is its type's one feature", 1, map.groups[1].size());
        // steps cover zooms 1, 4, 16, 64...: a zoom takes the finest step below it
        assertEquals(0, map.tileIndexAt(0, 1));
        // Zoom 20 lies between 16 and 64, so it takes step 2. 1 << 20 is 4^10, past the last step,
        // so it gets step 7.
        assertEquals(2, map.tileIndexAt(0, 20));
        assertEquals(7, map.tileIndexAt(0, 1 << 20));
        long[] origin = new long[2];
        // Step 2 returns 16. Tile x = 1 puts one tile's width in origin[0], and tiles (3, -1) give
        // 3 and -1 widths, so the origin grows linearly with the tile indices.
        assertEquals(16, map.lookupOffset(0, 2, 1, 0, origin));
        long size = origin[0];
        map.lookupOffset(0, 2, 3, -1, origin);
        assertArrayEquals(new long[] {3 * size, -size}, origin);
        int[] range = new int[4];
        // The bounds map to tiles by floor division. -1 falls in tile -1, not 0. One tile width
        // falls in tile 1, three widths in tile 3, and four widths minus one still in tile 3.
        map.fillBounds(new int[] {-1, (int) size, 3 * (int) size, 4 * (int) size - 1}, 0, 2, range);
        assertArrayEquals(new int[] {-1, 1, 3, 3}, range);
    }

    @Test
    public void aShortDescriptionGeneratesItsStepTables() {
        BitBuffer b = new BitBuffer(64);
        b.writeString("1");
        b.writeBits(1, 8);
        // one layer: size 1/1 (nc unused), factor 4.000, blend 0, three steps; id 0, no entries
        b.writeBits(1, 16);
        b.writeBits(1, 16);
        b.writeBits(0, 16);
        b.writeBits(4000, 32);
        b.writeBits(0, 32);
        b.writeBits(3, 8);
        b.writeBits(0, 8);
        b.writeString("base");
        b.writeBits(0, 16);
        // no templates, timestamps, arguments, styles or extras; the colour, then the end
        b.writeBits(0, 16);
        b.writeBits(0, 8);
        b.writeBits(0, 16);
        b.writeBits(0, 16);
        b.writeBits(0, 16);
        b.writeBits(0xf2efe9, 32);
        Filter map = description(written(b));
        // The bytes carry no base level or grid size, yet the parse gives 6 and 3, the same as the
        // served description.
        assertEquals(6, map.baseLevel);
        assertEquals(3, map.gridSize);
        long[] origin = new long[2];
        // Step 1 returns 4, a quarter of step 2's 16. Tile x = 2 starts at twice the tile width.
        assertEquals(4, map.lookupOffset(0, 1, 2, 0, origin));
        assertEquals(2 * 1712, origin[0]);
    }

    @Test
    public void featureTypeBlocksHoldOnlyTheirOwnIds() {
        // Two blocks, each with room for three ids. "hidden" has flag 0 and lists id 5; "shown"
        // has flag 1 and lists ids 6 and 7.
        BitBuffer b = new BitBuffer(64);
        b.writeBits(2, 32);
        b.writeBits(3, 32);
        b.writeString("hidden");
        b.writeBits(0, 16);
        b.writeBits(0, 8);
        b.writeBits(1, 32);
        b.writeBits(5, 32);
        b.writeString("shown");
        b.writeBits(0, 16);
        b.writeBits(1, 8);
        b.writeBits(2, 32);
        b.writeBits(6, 32);
        b.writeBits(7, 32);
        Filter map = new Filter();
        map.loadBlocks(new BitBuffer(written(b)), null);
        // An id is allowed according to the block that lists it. Id 0, listed in no block, counts
        // as allowed.
        assertFalse(map.isAllowed(5));
        assertTrue(map.isAllowed(6) && map.isAllowed(7));
        // listed nowhere, although each block has room for three ids
        assertTrue(map.isAllowed(0));
    }

    @Test
    public void aNumberArgumentCanRepeatThePreviousFeaturesValue() {
        // The first read takes the 2-bit tag and the 8-bit value 200. The single set bit left is
        // what the second read gets, and with the previous argument given it repeats 200.
        BitBuffer b = new BitBuffer(4);
        b.writeBits(0, 2);
        b.writeBits(200, 8);
        b.writeBits(1, 1);
        BitBuffer in = new BitBuffer(written(b));
        SimpleArg previous = new SimpleArg(0, 7, 8);
        assertTrue(previous.readArg(0, in, null, null));
        SimpleArg repeated = new SimpleArg(0, 7, 8);
        assertTrue(repeated.readArg(0, in, null, previous));
        assertEquals(200, repeated.getValue(0));
    }

    /** A second-stage tile of three features and two names; the first pair names the given feature. */
    private static byte[] nameTable(int feature) {
        BitBuffer b = new BitBuffer(32);
        b.writeString("");
        b.writeBits(2, 4);
        b.writeBits(2, 4);
        b.writeBits(3, 2);
        b.writeBits(2, 2);
        b.writeBits(2, 2);
        // Pairs of feature and name index follow: (feature, 1), then (2, 0). With feature 0 the
        // tile maps feature 0 to "Ring" and feature 2 to "Main St", and leaves feature 1 at -1.
        b.writeBits(feature, 2);
        b.writeBits(1, 2);
        b.writeBits(2, 2);
        b.writeBits(0, 2);
        b.alignByte();
        b.writeString("Main St");
        b.writeString("Ring");
        // These two values read back as maxLevel 9 and category 5.
        b.writeBits(9, 32);
        b.writeBits(5, 16);
        return written(b);
    }

    @Test
    public void nameTableTileGivesEachFeatureItsName() {
        Filter map = description(served("DX-0-javasouthend"));
        MapLayer tile = new MapLayer();
        tile.layerInfo.init(1, true, 0, 0, 0, 0, 5, 6, 3, null);
        assertTrue(tile.load(new BitBuffer(nameTable(0)), map, false));
        assertArrayEquals(new int[] {1, -1, 0}, tile.layerIndex);
        assertArrayEquals(new String[] {"Main St", "Ring"}, tile.names);
        assertEquals(9, tile.maxLevel);
        assertEquals(5, tile.category);
        // With only features 0 to 2, a pair naming feature 3 makes the load fail.
        assertFalse("feature 3 of 3", new MapLayer().load(new BitBuffer(nameTable(3)), map, false));
    }

    /** The base-layer tile at step 2 (16 m a tile unit) under a position, in a stage (1 geometry, 0 names). */
    private static MapLayer tile(Filter map, double lat, double lon, int stage) {
        int[] xy = new int[2];
        // Fills xy with the step-2 base-layer tile that holds the position, which is then passed
        // to init.
        map.computeRange(0, 2, mc2(lat), mc2(lon), xy);
        MapLayer tile = new MapLayer();
        tile.layerInfo.init(1, true, 0, stage, 0, 0, xy[1], xy[0], 2, null);
        assertTrue(tile.load(new BitBuffer(served(tile.layerInfo.getKey())), map, false));
        return tile;
    }

    private static int mc2(double degrees) {
        // Degrees to 2^32 units per circle, rounded; 8.6503° gives about 103202099.
        return (int) Math.round(degrees * 4294967296.0 / 360);
    }

    private static TileFeature style(Filter map, int type) {
        // The last feature in a type's group is taken as that type's style.
        return (TileFeature) map.groups[type].lastElement();
    }

    @Test
    public void aTileHoldsTheNamedFeaturesInItAndTheDescriptionColoursTheirKinds() {
        Filter day = description(served("DX-0-javasouthend"));
        Filter night = description(served("dX-0-javasouthend"));
        // Luisenplatz's tile, in Darmstadt's centre: the city's area, the road to the square and the
        // square, each named; no point beyond the tile's edges (give or take a tile unit)
        MapLayer geometry = tile(day, 49.8723, 8.6503, 1);
        MapLayer names = tile(day, 49.8723, 8.6503, 0);
        long[] corner = new long[2];
        day.lookupOffset(0, 2, geometry.layerInfo.tileX, geometry.layerInfo.tileY, corner);
        // The origin grows linearly with the tile index, so dividing by tileX gives one tile's
        // width. This needs tileX to be non-zero.
        long size = corner[0] / geometry.layerInfo.tileX;
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < geometry.items.size(); i++) {
            Object item = geometry.items.elementAt(i);
            int type;
            long[] world;
            // Points hold world coordinates. Polyline points are offsets from the tile's bounds in
            // steps of scale, so they are converted here.
            if (item instanceof PointArg) {
                type = ((PointArg) item).featureType;
                world = new long[] {((PointArg) item).position[0], ((PointArg) item).position[1]};
            } else {
                type = ((PolylineArg) item).featureType;
                int[][] points = (int[][]) ((PolylineArg) item).getPoints().toArray(new int[0][]);
                world = new long[2 * points.length];
                for (int p = 0; p < points.length; p++) {
                    world[2 * p] = geometry.bounds[0] + (long) points[p][0] * geometry.scale;
                    world[2 * p + 1] = geometry.bounds[1] + (long) points[p][1] * geometry.scale;
                }
            }
            for (int p = 0; p < world.length; p++) {
                // Even entries are x and odd entries y. Each coordinate may lie from one scale
                // unit before the tile's corner to one unit past its far edge.
                long from = corner[p % 2] - geometry.scale;
                assertTrue("inside the tile", world[p] >= from && world[p] <= from + size + 2 * geometry.scale);
            }
            // Geometry items and name indexes line up by position, so item i is named by
            // names.layerIndex[i].
            seen.add(style(day, type).type + " " + names.names[names.layerIndex[i]]);
        }
        assertTrue(seen.toString(), seen.contains("-2 Darmstadt") && seen.contains("-1 Darmstadt - Luisenplatz")
                && seen.contains("-3 Luisenplatz"));
        assertFalse(seen.toString(), seen.contains("-3 Roemerberg"));
        // A position with no places nearby gives an empty geometry tile and an empty name table.
        assertEquals(0, tile(day, 59.3326, 18.0649, 1).items.size());
        assertEquals(0, tile(day, 59.3326, 18.0649, 0).names.length);
        // areas and roads stand out from the background, by day and by night
        for (Filter map : new Filter[] {day, night}) {
            // Attribute 7 holds each style's colour value, which is compared with the others and
            // with the background.
            int area = ((SimpleArg) style(map, 0).findAttribute(7)).getValue(0);
            int road = ((SimpleArg) style(map, 1).findAttribute(7)).getValue(0);
            assertTrue(area != map.getBackgroundColor() && road != area && road != map.getBackgroundColor());
        }
        // The area colour must differ between the day and night descriptions.
        assertTrue(((SimpleArg) style(day, 0).findAttribute(7)).getValue(0)
                != ((SimpleArg) style(night, 0).findAttribute(7)).getValue(0));
    }
}
