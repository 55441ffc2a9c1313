/*
 * Tests for the program's caches and for how the map requester and the world use them. Before each
 * test a fresh in-memory record store manager is installed behind the static emulator bridge, and
 * afterwards the previous emulator is put back. Record and file cache tests open several cache
 * objects in turn: each one stands for a later session that reads only what an earlier one
 * flushed. Requester tests call requestMap and then check two things: what was offered on
 * world.requestQueue and how many requests reached world.pipeline. File tests register the
 * emulator's JSR-75 file system on a per-test temporary folder and unregister it in release.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationUnloadable;
import org.microemu.util.MemoryRecordStoreManager;

/** The map-data stores: memory ring, record store and file pages, the stored description, local map files. */
public class CacheTest {
    /**
     * The record key of the map description; requestMap looks up the stored description under this
     * key, as the stamp test shows.
     */
    private static final String MAP = Filter.buildKey(0, "javasouthend", "", false);

    /**
     * The bridge is static, so without restoring this emulator every later test in the JVM would
     * share this test's record stores.
     */
    private MicroEmulator previous;

    /** The emulator bridge with a record store manager of its own, for this test only. */
    @Before
    public void emulator() {
        previous = MIDletBridge.getMicroEmulator();
        // One manager per test: the RecordCache objects of a test share its stores, while tests
        // never see each other's records.
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            // MIDP's checkPermission uses 1 for an allowed permission.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    @After
    public void release() {
        MIDletBridge.setMicroEmulator(previous);
        // drive() registers a file connection implementation globally; unregistering it keeps file
        // URLs from resolving into a deleted temporary folder in later tests, and the instanceof
        // check covers tests that never called drive().
        Object files = ImplFactory.getCGFImplementation("file:///");
        if (files instanceof ImplementationUnloadable) {
            ((ImplementationUnloadable) files).unregisterImplementation();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The emulator's file system (JSR-75) on an empty drive c:, the root the file cache takes here. */
    private File drive() {
        File drive = new File(tmp.getRoot(), "c:");
        drive.mkdir();
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", tmp.getRoot().getPath());
        new FileSystem().registerImplementation(config);
        System.setProperty("microedition.platform", "MicroEmulator");
        return drive;
    }

    private static MemoryCache memory() {
        MemoryCache cache = new MemoryCache();
        // A MemoryCache is loaded before it stores or serves entries.
        cache.load();
        return cache;
    }

    @Test
    public void memoryCacheKeepsItsLastFourPages() {
        MemoryCache cache = memory();
        byte[][] data = new byte[5][20000];
        for (int i = 0; i < 5; i++) {
            Arrays.fill(data[i], (byte) (i + 1));
            // store reports true for each new key while it takes a fresh page.
            assertTrue(cache.store("G" + i, data[i], 0));
        }
        // each 20 KB entry fills a 32 KB page; the fifth page reuses the first one's slot
        assertFalse(cache.contains("G0"));
        assertNull(cache.get("G0"));
        for (int i = 1; i < 5; i++) {
            assertArrayEquals(data[i], cache.get("G" + i));
        }
        // Storing again under a key that is still held keeps the first bytes: get returns the
        // 20000-byte array, not {9}.
        cache.store("G4", new byte[] {9}, 0);
        assertArrayEquals("a held key keeps its bytes", data[4], cache.get("G4"));
    }

    @Test
    public void recordStoreServesWhatEachSessionFlushed() {
        Profile route = new Profile();
        // The route profile's key is a second key kind, so one flush is seen to carry both a
        // description and a route entry.
        route.init(1, true, 1, 1, 0, 1, 5, -1, 3, new IntPair(0x12345678, 0x9abcdef0));
        RecordCache first = new RecordCache();
        first.load();
        // The stamp is kept with the entry; 0xcafebabe is compared as a negative int, so the stamp
        // must survive all 32 bits.
        first.put(MAP, new byte[] {1, 2, 3}, 0xcafebabe);
        first.put(route.getKey(), new byte[] {4, 5}, 0);
        // flush writes the index that the next load reads; without it, second would find nothing.
        first.flush();
        RecordCache second = new RecordCache();
        second.load();
        assertArrayEquals(new byte[] {1, 2, 3}, second.get(MAP));
        assertEquals(0xcafebabe, second.getStampOf(MAP));
        assertArrayEquals(new byte[] {4, 5}, second.get(route.getKey()));
        // the index is read once: after a session that did not flush nothing is trusted
        RecordCache third = new RecordCache();
        third.load();
        // second never flushed, so third finds even MAP, which first flushed, gone.
        assertNull(third.get(MAP));
        // a key of more than 63 bytes
        String longKey = Filter.buildKey(0, "javasouthend", "a-map-description-named-at-length-for-this-test", false);
        third.put(longKey, new byte[] {6}, 0);
        third.flush();
        RecordCache fourth = new RecordCache();
        fourth.load();
        assertArrayEquals(new byte[] {6}, fourth.get(longKey));
    }

    @Test
    public void fileCacheServesFlushedEntriesAndDropsAnotherLayout() throws Exception {
        File drive = drive();
        FileCache first = new FileCache();
        // load reports true on an empty drive.
        assertTrue(first.load());
        first.put("bcity.png", new byte[] {1, 2, 3}, 0);
        first.flush();
        FileCache second = new FileCache();
        second.load();
        assertArrayEquals(new byte[] {1, 2, 3}, second.get("bcity.png"));
        // Flushing the second session here rewrites the check marker, which the test then
        // overwrites.
        second.flush();
        // a check marker written for pages of another size
        DataOutputStream marker = new DataOutputStream(new FileOutputStream(new File(drive, "WFCheck")));
        marker.writeByte(5);
        marker.writeInt(32768);
        marker.close();
        FileCache third = new FileCache();
        // A marker of another layout does not make load fail; the cache starts empty instead.
        assertTrue(third.load());
        assertNull(third.get("bcity.png"));
    }

    @Test
    public void storedDescriptionIsUsedOnlyWhileItsStampIsTheServersCrc() throws Exception {
        // A world with no views and a loopback server address; only its queues, pipeline and
        // cachedCrc take part here.
        GameWorld world = new GameWorld(null, null, null, "http://127.0.0.1:12211", "TMap", 0, false);
        RecordCache cache = new RecordCache();
        cache.load();
        // An empty reader vector means no local map file can answer.
        Requester requester = new Requester(world, cache, world.pipeline, memory(), new Vector(), memory());
        cache.put(MAP, new byte[] {1, 2, 3}, 41);
        world.cachedCrc = 41;
        requester.requestMap(false);
        // With stamp 41 equal to cachedCrc 41, the stored bytes go to requestQueue as element 0 of
        // an Object[] and nothing goes to the network.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) ((Object[]) world.requestQueue.poll())[0]);
        assertEquals(0, world.pipeline.getQueueSize());
        world.cachedCrc = 42;
        requester.requestMap(false);
        // With cachedCrc 42 the stamp 41 is stale: the entry is removed and the description is
        // requested from the pipeline instead.
        assertNull(world.requestQueue.poll());
        assertFalse(cache.contains(MAP));
        assertEquals(1, world.pipeline.getQueueSize());
    }

    @Test
    public void aDescriptionThatDoesNotParseIsNotStored() throws Exception {
        GameWorld world = new GameWorld(null, null, null, "http://127.0.0.1:12211", "TMap", 0, false);
        RecordCache cache = new RecordCache();
        cache.load();
        // processResults reaches the cache and requester through these fields, so they are set
        // before it runs.
        world.cache = cache;
        world.requester = new Requester(world, cache, world.pipeline, memory(), new Vector(), memory());
        world.cachedCrc = 41;
        // The cache is empty, so this queues a pipeline request for the description.
        world.requester.requestMap(false);
        // one layer and a style for type 1 where the description has room for one type only
        BitBuffer b = new BitBuffer(64);
        b.writeString("1");
        b.writeBits(1, 8);
        int[][] fields = {{1, 16}, {1, 16}, {0, 16}, {4000, 32}, {0, 32}, {3, 8}, {0, 8}};
        for (int[] f : fields) {
            b.writeBits(f[0], f[1]);
        }
        b.writeString("base");
        int[][] rest = {{0, 16}, {0, 16}, {0, 8}, {0, 16}, {1, 16}, {1, 16}, {0, 8}};
        for (int[] f : rest) {
            b.writeBits(f[0], f[1]);
        }
        // Only the written bytes, up to position, are offered, in the same Object[] shape the
        // cached case produced.
        b.alignByte();
        world.requestQueue.offer(new Object[] {Arrays.copyOf(b.data, b.position), new Profile(MAP), null});
        // A daemon thread, so a results loop that never returns cannot keep the JVM alive.
        Thread results = new Thread(world::processResults);
        results.setDaemon(true);
        results.start();
        // Polls until the loop blocks waiting for more work or ends, which means it has handled
        // the offered entry.
        while (results.getState() != Thread.State.WAITING && results.isAlive()) {
            Thread.sleep(10);
        }
        GameWorld.notifyWriter();
        assertNull(world.getMapData());
        assertFalse("a later retry would read it back", cache.contains(MAP));
    }

    @Test
    public void offlineTheMapEngineStartsOnTheDescriptionStoredBefore() throws Exception {
        RecordCache earlier = new RecordCache();
        earlier.load();
        // Flushed stamp 0x1234 lets the engine's own record cache session find the description.
        earlier.put(MAP, MapDataTest.served(MAP), 0x1234);
        earlier.flush();
        Handset.font();
        Camera view = new Camera(24000f, new int[] {591549634, 106235265}, 0f);
        GameWorld world = new GameWorld(view, view, null, "http://127.0.0.1:1", "TMap", 0, false);
        // With the pipeline stopped nothing is fetched, so the map data can only come from the
        // stored description.
        world.pipeline.setRunning(false);
        Thread engine = new Thread(world::run);
        engine.setDaemon(true);
        engine.start();
        // The engine keeps running; join only bounds the wait, and the finally block stops it
        // through running and wakeAll.
        engine.join(10000);
        try {
            assertNotNull(world.getMapData());
            assertEquals(2, world.getMapData().layerCount);
            // route-layer tiles left behind the view, on its low side and its high side, are dropped
            Filter map = world.getMapData();
            int step = map.tileIndexAt(map.layerIndexOf(1), (int) view.savedZoom);
            // range holds the view's low and high tile column at 0 and 1 and a row at 2; with {10,
            // 14, 7}, low sits at column 9 and high at column 15, both on row 7.
            int[] range = map.rangeFor(view.computeBounds(), 1, step);
            Marker low = new Marker(1, new int[] {range[0] - 1, range[2]}, 1, step, new TileKey(0, 0, 1, step));
            Marker high = new Marker(1, new int[] {range[1] + 1, range[2]}, 1, step, new TileKey(0, 0, 1, step));
            Vector route = world.layers[map.layerIndexOf(1)];
            route.addElement(low);
            route.addElement(high);
            // updateTileStates removes tiles of the route layer that lie outside the view's range.
            world.updateTileStates();
            assertFalse(route.contains(low) || route.contains(high));
        } finally {
            world.running = false;
            world.wakeAll();
        }
    }

    /** A local map file holding the keys (sorted, starting with D) and their data blocks, and empty regions. */
    private static byte[] mapFile(String[] keys, byte[][] blocks, int regions) {
        int n = keys.length;
        // The key offset table follows a fixed part and 8 bytes per region (two 32-bit zeros each,
        // written below). For keys DAAA, DYYY, Dzz and no regions: keyTable 60, keyText 76,
        // dataTable 87, size 109.
        int keyTable = 19 + 41 + 8 * regions;
        // Each offset table has n+1 entries, the last marking the end, so entry i's length is the
        // next entry minus this one.
        int keyText = keyTable + 4 * (n + 1);
        int dataTable = keyText;
        for (int i = 0; i < n; i++) {
            // Key lengths are counted in chars and copied as bytes, so keys must be ASCII.
            dataTable += keys[i].length();
        }
        int size = dataTable + 4 * (n + 1);
        for (int i = 0; i < n; i++) {
            size += blocks[i].length;
        }
        BitBuffer b = new BitBuffer(size);
        b.writeString("storkafinger");
        b.writeBits(0, 16);
        b.writeBits(41 + 8 * regions, 32);
        b.writeBits(size, 32);
        b.writeString("");
        b.writeBits(0, 32);
        b.writeBits(0, 8);
        b.writeBits(7, 8);
        b.writeBits(1, 8);
        b.writeBits('D', 8);
        b.writeBits(regions, 8);
        for (int i = 0; i < 2 * regions; i++) {
            b.writeBits(0, 32);
        }
        int[] header = {32, keyTable, n, keyText, dataTable, 0};
        for (int i = 0; i < header.length; i++) {
            b.writeBits(header[i], 32);
        }
        b.writeBits(0, 24);
        // Key offsets are relative to the key text: 0, 4, 8, 11 in the example.
        for (int i = 0, at = 0; i <= n; at += i < n ? keys[i].length() : 0, i++) {
            b.writeBits(at, 32);
        }
        for (int i = 0; i < n; i++) {
            System.arraycopy(keys[i].getBytes(), 0, b.data, b.position, keys[i].length());
            b.position += keys[i].length();
        }
        // Data offsets are absolute, starting after this table: 103, 104, 106, 109 in the example,
        // the last equal to size.
        for (int i = 0, at = b.position + 4 * (n + 1); i <= n; at += i < n ? blocks[i].length : 0, i++) {
            b.writeBits(at, 32);
        }
        for (int i = 0; i < n; i++) {
            System.arraycopy(blocks[i], 0, b.data, b.position, blocks[i].length);
            b.position += blocks[i].length;
        }
        return b.data;
    }

    @Test(timeout = 20000)
    public void localMapFileIsRefusedWhenEmptyAndServesTheDescriptionAfterAMissingKey() throws Exception {
        File drive = drive();
        FileOutputStream file = new FileOutputStream(new File(drive, "local.wfd"));
        file.write(mapFile(new String[] {"DAAA", "DYYY", "Dzz"}, new byte[][] {{1}, {2, 2}, {3, 3, 3}}, 0));
        file.close();
        file = new FileOutputStream(new File(drive, "regions.wfd"));
        // A file with 200 empty regions moves every table by 1600 bytes; it is still accepted.
        file.write(mapFile(new String[] {"DYYY"}, new byte[][] {{2}}, 200));
        file.close();
        new FileOutputStream(new File(drive, "empty.wfd")).close();
        GameWorld world = new GameWorld(null, null, null, "http://127.0.0.1:12211", "TMap", 0, false);
        // A zero-length file is refused.
        assertEquals(-1, world.requestHttp("file:///c:/empty.wfd"));
        assertEquals("a file that cannot be opened", -1, world.requestHttp("file://local.wfd"));
        assertEquals(42, world.requestHttp("file:///c:/regions.wfd"));
        // Both well-formed files give the same result, whatever their region count.
        assertEquals(42, world.requestHttp("file:///c:/local.wfd"));
        // the reader of that file, with the test as the owner it reports the opened file to
        final Object[] opened = new Object[2];
        Callback reader = new Callback("file:///c:/local.wfd", new DataSource() {
            public void load(LevelLoader header, FileReader source) {
                opened[0] = header;
                opened[1] = source;
            }

            public boolean isReady() {
                return opened[0] != null;
            }
        }, 0);
        // Hands the reader the header and source its DataSource captured when the reader was
        // built.
        reader.load((LevelLoader) opened[0], (FileReader) opened[1]);
        Vector readers = new Vector();
        readers.addElement(reader);
        Requester requester = new Requester(world, memory(), world.pipeline, memory(), readers, memory());
        // DMMM sorts between DAAA and DYYY, so it could belong to the file yet is absent:
        // queueRead accepts it and nothing is offered.
        assertTrue(reader.queueRead(new Profile("DMMM"), requester, true, null));
        assertNull(world.requestQueue.poll());
        // a key found elsewhere that could be the file's, but is not in it, is checked once
        reader.onSearchResult(new Profile("DMMM"), new BitBuffer(1));
        assertEquals(2, reader.state);
        // without network the map description is read from the file, under the name the engine knows
        world.pipeline.setRunning(false);
        requester.requestMap(false);
        Object[] found = (Object[]) world.requestQueue.poll();
        assertEquals(Requester.baseMapName, ((Profile) found[1]).getKey());
        // The bytes {2, 2} are DYYY's block in local.wfd, the reader's file, not the {2} held by
        // regions.wfd.
        assertArrayEquals(new byte[] {2, 2}, (byte[]) found[0]);
        // Exactly one entry is produced.
        assertNull(world.requestQueue.poll());
    }
}
