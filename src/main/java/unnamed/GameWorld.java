/*
 * Keeps a tiled map in step with one or two camera views. It fetches a map description, works out
 * which tiles each layer needs at the current zoom, and queues their downloads in a first and a
 * second stage. It then parses the answers into markers held per layer and evicts tiles that leave
 * view. run() opens the caches, creates the Requester and starts three worker threads:
 * processTasks dispatches queued work, processSource reads the network pipeline and processResults
 * parses results; run() then blocks until a description has been parsed. The threads share
 * taskQueue, requestQueue, the layers vectors and tileInfos, synchronizing on those objects, and
 * sleep on four static lock objects that the notify methods and wakeAll wake. updateTileStates and
 * updateVisibleTiles read mapData, the per-layer view arrays and overviewTiles, which exist only
 * once run() has seen a parsed map.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Map engine that manages tile loading, caching and the worker threads behind it.
 */
public final class GameWorld implements Runnable, DataSource {
    /**
     * Overwritten by applyMapSettings from the selected map description each time one is applied.
     */
    public static int backgroundColor = 16777215;
    /**
     * The four lock objects are static and each constructor creates them anew. The worker threads
     * wait on them and the static notify methods wake them: readerLock serves the source thread,
     * writerLock the result thread, workerLock the task thread, and pauseLock a task thread that
     * has been stopped.
     */
    private static Object readerLock;
    private static Object writerLock;
    private static Object workerLock;
    private static Object pauseLock;
    private boolean useFileCache;
    public int language;
    public String mapName;
    /**
     * Static, so setSecondViewEnabled on any instance turns it on for all; it decides whether
     * updateTileStates and isTileLoaded take secondCamera's range into account.
     */
    private static boolean secondViewEnabled = false;
    public boolean prefetchEnabled = true;
    public boolean paused = false;
    /**
     * Set false by resume and by each second-stage result; processTasks lays labels out again
     * while paused and sets it back to true, and isIdle needs it true.
     */
    private boolean refreshed = true;
    /**
     * Lets resume call clearAll only once, until a label layout in processTasks reports a change
     * and resets it.
     */
    private boolean cleared = false;
    public boolean loading;
    /**
     * Gate for tryStartLoad: set when that method returns true, and cleared by suspend, by label
     * relayout and by second-stage results.
     */
    private boolean loadStarted = false;
    public RequestQueue2 requestQueue;
    public HttpPipeline pipeline = null;
    /**
     * Passed to Marker.layoutLabels during relayout in processTasks.
     */
    private GameWorld selfRef = this;
    public Vector tiles;
    /**
     * Every TileKey currently tracked, across layers and levels. loadTiles searches it by
     * coordinates, level and layer, addTile appends to it and removeTile takes entries out; access
     * is guarded by synchronizing on the vector itself.
     */
    private Vector tileInfos;
    /**
     * The description in use, either defaultMapData or altMapData. It is static so that static
     * helpers such as isTileInView and isTileLoaded can read it, and it stays null until the first
     * description parses, which is what run() polls for.
     */
    private static Filter mapData;
    private Filter defaultMapData;
    private Filter altMapData;
    private Camera camera;
    private Camera secondCamera;
    private MapRenderer renderer;
    /**
     * One vector of markers per layer index of mapData, locked while it is iterated or changed.
     */
    public Vector[] layers;
    /**
     * Per layer index: the tile range and level that updateTileStates last computed for the main
     * view (viewBounds, viewLevels) and the second view (altViewBounds). isTileLoaded compares
     * keys against them.
     */
    private static int[][] viewBounds;
    private static int[] viewLevels;
    private static int[][] altViewBounds;
    /**
     * Pending work for the task thread. Each element is a four-element Vector built by addTile,
     * loadTiles, enqueueTile or updateVisibleTiles, or a one-element file task. The queue is kept
     * ordered by enqueueTask and guarded by synchronizing on the vector.
     */
    private Vector taskQueue;
    private Thread taskThread;
    private Thread sourceThread;
    private Thread resultThread;
    public boolean running = true;
    public boolean stopRequested = false;
    /**
     * Persistent store chosen in run(): a FileCache when useFileCache is set and it loads,
     * otherwise a RecordCache. It is null before run().
     */
    public PersistentCache cache = null;
    /**
     * Two in-memory stores handed to the Requester. getImage promotes bytes from cache into
     * memoryCache, and failLoad purges a key from all three stores.
     */
    private MemoryCache tempStore = null;
    private MemoryCache memoryCache = null;
    /**
     * Decoded images by name, filled only by cacheImage.
     */
    private Hashtable images;
    /**
     * Names from -3 render items that already have a file task queued, so each name is requested
     * once.
     */
    private Hashtable requestedNames;
    /**
     * Set of keys kept through markRequested, isRequested and clearRequested; every value is the
     * shared PRESENT object.
     */
    private Hashtable requestedKeys;
    public boolean ready;
    private LevelLoader localHeader;
    private FileReader localFile;
    private Vector callbacks;
    /**
     * CRC values from the last CRC answers for the base and alternate map, -1 before any arrives.
     * Each map is stored in cache under the value current when it is parsed.
     */
    public int cachedCrc = -1;
    public int cachedCrcAlt = -1;
    public boolean mapLoaded;
    private boolean altLoaded;
    /**
     * Slots for the overview grid: gridSize*gridSize layer-0 markers at baseLevel, created in
     * run() once the map is known. updateVisibleTiles fills and frees the slots.
     */
    public Marker[] overviewTiles;
    private int[] gridBounds;
    /**
     * Column and row window of the overview grid as {firstColumn, lastColumn, firstRow, lastRow}.
     * run() starts it spanning every int, so every overview tile counts as in view until
     * updateVisibleTiles narrows it.
     */
    private static int[] overviewBounds;
    private Vector newTiles;
    /**
     * Static table of interned strings for internString and lookupString. Entries are only
     * appended and the array only grows; the constructor empties it.
     */
    private static int stringCount;
    private static String[] stringTable;
    /**
     * Bit n set means layer-0 entry n got a first-stage result since its last refreshTile;
     * loadTiles clears the bit when it calls refreshTile.
     */
    private int dirtyMask;
    public Requester requester;
    private boolean useAlt = false;
    /**
     * Each lower bound at MAX_VALUE and each upper bound at MIN_VALUE form an empty range: every
     * coordinate lies below or above it.
     */
    public static int[] emptyBounds = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
    /**
     * Scratch arrays reused by updateTileStates and updateVisibleTiles to receive results from
     * mapData.
     */
    private int[] boundsBuffer = new int[4];
    private int[] tilePosition = new int[2];
    private static final Object PRESENT = new Object();
    /**
     * When set and its finished flag is true, processSource hands pending pipeline work to
     * deliverResults instead of processing responses.
     */
    public TileMapLoader prefetcher;

    /**
     * Sets up empty containers and the pipeline but starts nothing; run() creates the threads,
     * caches and requester. The resume() call near the end reaches clearAll, which only clears the
     * requested keys because layers is still null.
     */
    public GameWorld(final Camera camera, final Camera secondCamera, final MapRenderer renderer, final String baseUrl, final String path, final int language, final boolean useFileCache) {
        this.useFileCache = useFileCache;
        this.mapName = null;
        this.language = language;
        GameWorld.readerLock = new Object();
        GameWorld.workerLock = new Object();
        GameWorld.writerLock = new Object();
        GameWorld.pauseLock = new Object();
        this.camera = camera;
        this.secondCamera = secondCamera;
        this.renderer = renderer;
        this.loading = false;
        this.running = true;
        this.stopRequested = false;
        this.images = new Hashtable();
        this.requestedNames = new Hashtable();
        this.requestedKeys = new Hashtable();
        this.tiles = new Vector();
        this.taskQueue = new Vector();
        this.requestQueue = new RequestQueue2();
        this.tileInfos = new Vector();
        // Resets the static string table and mapData, so a new instance discards the interned
        // strings and map of any earlier one.
        GameWorld.stringTable = new String[64];
        this.dirtyMask = 0;
        GameWorld.mapData = null;
        this.mapName = null;
        this.pipeline = new HttpPipeline();
        // With reconnect false this only sets the pipeline host.
        this.setBaseUrl(baseUrl, path, false);
        this.resume();
        this.ready = false;
        this.callbacks = new Vector();
        this.altLoaded = false;
        this.mapLoaded = false;
        this.gridBounds = new int[4];
        this.newTiles = new Vector();
        GameWorld.stringCount = 0;
    }
    
    /**
     * Notifies every lock, so each thread blocked in wait() runs one more pass of its loop,
     * including a task thread parked on pauseLock, and then has the camera redraw.
     */
    public final void wakeAll() {
        synchronized (GameWorld.pauseLock) {
            GameWorld.pauseLock.notifyAll();
        }
        synchronized (GameWorld.readerLock) {
            GameWorld.readerLock.notifyAll();
        }
        synchronized (GameWorld.writerLock) {
            GameWorld.writerLock.notifyAll();
        }
        synchronized (GameWorld.workerLock) {
            GameWorld.workerLock.notifyAll();
        }
        this.camera.markDirty();
    }
    
    /**
     * Does nothing until run() has chosen a cache.
     */
    public final void flushCache() {
        if (this.cache != null) {
            this.cache.flush();
        }
    }
    
    /**
     * Parses a map description for the base (false) or alternate (true) map. A parse failure asks
     * for it again and leaves the current data in place; a successful parse is stored, but layers
     * and global settings are only rebuilt when it matches the map currently selected. Returns
     * whether it parsed.
     */
    private boolean loadMapData(final byte[] data, final boolean alt) {
        final Filter filter = new Filter();
        // BitBuffer wraps the raw bytes for Filter.parse; a false result leaves defaultMapData and
        // altMapData as they were.
        if (!filter.parse(new BitBuffer(data), null)) {
            System.out.print("Failed to download TMFD, trying again!");
            try {
                // A failure of requestMap is only printed, and the method still returns false.
                this.requester.requestMap(alt);
            }
            catch (IOFailure ioFailure) {
                ioFailure.printStackTrace();
            }
            return false;
        }
        if (alt) {
            this.altMapData = filter;
        }
        else {
            this.defaultMapData = filter;
        }
        if (this.useAlt != alt) {
            return true;
        }
        this.layers = new Vector[filter.layerCount];
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new Vector();
        }
        // A fresh tileInfos forgets every tracked tile, so the next updateTileStates pass creates
        // all of them again for the new set of layers.
        this.tileInfos = new Vector();
        if (alt) {
            GameWorld.mapData = this.altMapData;
        }
        else {
            GameWorld.mapData = this.defaultMapData;
        }
        this.applyMapSettings();
        // Wakes the task thread so it can act on the new map.
        notifyWorker();
        return true;
    }
    
    /**
     * Thin wrappers that fix the flag for the base and the alternate map.
     */
    private boolean loadBaseMap(final byte[] data) {
        return this.loadMapData(data, false);
    }
    
    private boolean loadAltMap(final byte[] data) {
        return this.loadMapData(data, true);
    }
    
    /**
     * Switches between the base and alternate description. If the chosen one has not been parsed
     * yet, only the flag changes, and loadMapData applies it when it arrives because useAlt then
     * equals its flag. Otherwise the settings are applied and all tiles and the overview grid are
     * dropped so they load again.
     */
    public final void selectMapData(final boolean useAlt) {
        if (useAlt == this.useAlt) {
            return;
        }
        this.useAlt = useAlt;
        Filter selected = null;
        if (this.useAlt) {
            selected = this.altMapData;
        }
        else {
            selected = this.defaultMapData;
        }
        if (selected != null) {
            GameWorld.mapData = selected;
            this.applyMapSettings();
            this.resetTiles();
            this.resetTileGrid();
        }
    }
    
    /**
     * Creates or reuses the marker for a new tile, records the TileKey, queues a first-stage task
     * (flag true) for each entry the key reports as needed, and adds the marker to its layer
     * vector. The entry count comes from mapData at the camera's saved zoom; a count of 0 or less
     * is raised to 1, so a tile always has at least one entry slot.
     */
    private void addTile(final int lat, final int lon, final int layerId, final int level, final TileKey tileInfo) {
        int entryCount = GameWorld.mapData.tileCountAt((int)this.camera.savedZoom, level, layerId);
        if (entryCount <= 0) {
            entryCount = 1;
        }
        Marker tileData = null;
        if (tileInfo.tileData == null) {
            tileData = new Marker(entryCount, new int[] { lon, lat }, layerId, level, tileInfo);
        }
        else {
            tileData = tileInfo.tileData;
        }
        this.tileInfos.addElement(tileInfo);
        int queued = 0;
        for (int i = 0; i < entryCount; ++i) {
            if (tileInfo.isNeeded(i)) {
                final Vector<Object> task = new Vector<Object>();
                task.setSize(4);
                task.setElementAt(new Integer(i), 0);
                task.setElementAt(tileData, 1);
                task.setElementAt(new boolean[] { true }, 2);
                task.setElementAt(tileInfo, 3);
                // The requested mark is set as each task is queued; processTasks and
                // processResults clear it or cancel the entry if the task is later dropped.
                tileInfo.markRequested(i);
                this.enqueueTask(task);
                ++queued;
            }
        }
        if (queued > 0) {
            notifyWorker();
        }
        this.layers[GameWorld.mapData.layerIndexOf(layerId)].addElement(tileData);
    }
    
    /**
     * Inserts a task ordered by layer index and level. A task holds {index, marker, first-stage flag, tile};
     * a single-element task requests a named file.
     */
    private void enqueueTask(final Vector task) {
        final Marker marker = (Marker)task.elementAt(1);
        final int index = (int)task.elementAt(0);
        synchronized (this.taskQueue) {
            boolean inserted = false;
            for (int i = 0; i < this.taskQueue.size(); ++i) {
                final Vector queued = (Vector)this.taskQueue.elementAt(i);
                final boolean isFileTask = queued.size() == 1;
                // File tasks count as layer 1000 and index 1000, so tile tasks with a smaller
                // layer index go in front of them. Example: with the queue holding [layer 1, index
                // 2], a new layer-1 index-0 task goes in front (same layer, 0 <= 2), while a new
                // layer-2 task passes it and is appended at the end.
                int queuedLayer = 1000;
                if (!isFileTask) {
                    queuedLayer = GameWorld.mapData.layerIndexOf(((Marker)queued.elementAt(1)).mode);
                }
                final int layer = GameWorld.mapData.layerIndexOf(marker.mode);
                if (queuedLayer >= layer) {
                    int queuedIndex = 1000;
                    if (!isFileTask) {
                        queuedIndex = (int)queued.elementAt(0);
                    }
                    if (queuedLayer > layer || index <= queuedIndex) {
                        this.taskQueue.insertElementAt(task, i);
                        inserted = true;
                        break;
                    }
                }
            }
            if (!inserted) {
                this.taskQueue.addElement(task);
            }
        }
        notifyWorker();
    }
    
    /**
     * Turns render-list coordinates into map coordinates: each value is multiplied by
     * mapLayer.scale, truncated to int, and offset by bounds[0] for x or bounds[1] for y. Items
     * sit at even positions; slots 7 to 10 are read as minX, maxX, minY and maxY, and slots from
     * 11 on as x,y pairs. Items whose first value is -3 are skipped. Example: bounds[0] = 1000,
     * scale 2.0 and entry[7] = 50 give 1100.
     */
    private void adjustCoords(final Vector renderList, final MapLayer mapLayer) {
        final float scale = mapLayer.scale;
        final long[] bounds = mapLayer.bounds;
        for (int i = 0; i < renderList.size(); i += 2) {
            final int[] entry = (int[])renderList.elementAt(i);
            if (entry[0] != -3) {
                long minX = bounds[0] + (int)(entry[7] * scale);
                long maxX = bounds[0] + (int)(entry[8] * scale);
                long minY = bounds[1] + (int)(entry[9] * scale);
                long maxY = bounds[1] + (int)(entry[10] * scale);
                // Sums are computed in long and clamped to -2147483647 and 2147483646, so the cast
                // back to int cannot wrap around.
                if (minX < Integer.MIN_VALUE) {
                    minX = -2147483647L;
                }
                if (minY < Integer.MIN_VALUE) {
                    minY = -2147483647L;
                }
                if (maxX > Integer.MAX_VALUE) {
                    maxX = 2147483646L;
                }
                if (maxY > Integer.MAX_VALUE) {
                    maxY = 2147483646L;
                }
                entry[7] = (int)minX;
                entry[8] = (int)maxX;
                entry[9] = (int)minY;
                entry[10] = (int)maxY;
                for (int j = 11; j < entry.length; j += 2) {
                    long x = bounds[0] + (int)(entry[j] * scale);
                    long y = bounds[1] + (int)(entry[j + 1] * scale);
                    if (x < Integer.MIN_VALUE) {
                        x = -2147483647L;
                    }
                    if (y < Integer.MIN_VALUE) {
                        y = -2147483647L;
                    }
                    if (x > Integer.MAX_VALUE) {
                        x = 2147483646L;
                    }
                    if (y > Integer.MAX_VALUE) {
                        y = 2147483646L;
                    }
                    entry[j] = (int)x;
                    entry[j + 1] = (int)y;
                }
                renderList.setElementAt(entry, i);
            }
        }
    }
    
    /**
     * Copies the description's background colour into backgroundColor and its getLabelColor value
     * into Config.frameCount.
     */
    private void applyMapSettings() {
        GameWorld.backgroundColor = GameWorld.mapData.getBackgroundColor();
        Config.frameCount = GameWorld.mapData.getLabelColor();
    }
    
    /**
     * Converts the layer index to its id with layerIdAt before asking mapData.
     */
    public final boolean isLevelEnabled(final int layerIndex) {
        return GameWorld.mapData.isEnabledIndex(GameWorld.mapData.layerIdAt(layerIndex));
    }
    
    public final Filter getMapData() {
        return GameWorld.mapData;
    }
    
    /**
     * Entry point of the engine thread. It opens the caches, waits for a connection, creates the
     * Requester, asks for both map CRCs, starts the task, result and source threads, and then
     * polls until a description has been parsed. Only after that does it size the per-layer view
     * arrays, the overview grid and its bounds; before that point updateVisibleTiles returns early
     * and updateTileStates fails silently.
     */
    public final void run() {
        this.tempStore = new MemoryCache();
        this.tempStore.load();
        this.memoryCache = new MemoryCache();
        this.memoryCache.load();
        // A FileCache is kept only if its load reports true; any exception is printed and the
        // record store is used instead.
        if (this.useFileCache) {
            try {
                final FileCache fileCache = new FileCache();
                if (fileCache.load()) {
                    this.cache = fileCache;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (this.cache == null) {
            this.cache = new RecordCache();
            this.cache.load();
        }
        // Retries the connection every five seconds until it succeeds or pipeline.running turns
        // false; in the second case the loop ends without a connection.
        while (!this.pipeline.ensureConnected() && this.pipeline.running) {
            try {
                Thread.sleep(5000L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // The requester receives the caches and the callbacks vector that requestHttp fills. It is
        // null until this line, which is why requestFile and cancelRequests check it first.
        this.requester = new Requester(this, this.cache, this.pipeline, this.tempStore, this.callbacks, this.memoryCache);
        requestMapCrc();
        // The task thread runs processTasks at the lowest priority; the result and source threads
        // below run at normal priority.
        this.taskThread = new Thread() {
            private final GameWorld owner;
            
            {
                this.owner = GameWorld.this;
            }
            
            public final void run() {
                while (GameWorld.isRunning(this.owner)) {
                    this.owner.processTasks();
                }
            }
        };
        this.taskThread.setPriority(Thread.MIN_PRIORITY);
        this.taskThread.start();
        this.resultThread = new Thread() {
            private final GameWorld owner;
            
            {
                this.owner = GameWorld.this;
            }
            
            public final void run() {
                while (GameWorld.isRunning(this.owner)) {
                    this.owner.processResults();
                }
            }
        };
        this.resultThread.setPriority(Thread.NORM_PRIORITY);
        this.resultThread.start();
        this.sourceThread = new Thread() {
            private final GameWorld owner;
            
            {
                this.owner = GameWorld.this;
            }
            
            public final void run() {
                while (GameWorld.isRunning(this.owner)) {
                    this.owner.processSource();
                    // After each processSource pass, the source thread sleeps on readerLock while
                    // the pipeline has nothing pending; notifyReader or wakeAll makes it check
                    // again.
                    while (GameWorld.getPipeline(this.owner).isPendingEmpty()) {
                        try {
                            synchronized (GameWorld.getReaderLock()) {
                                GameWorld.getReaderLock().wait();
                            }
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };
        this.sourceThread.setPriority(Thread.NORM_PRIORITY);
        this.sourceThread.start();
        // Lets the source thread recheck the pipeline straight after it starts.
        notifyReader();
        // Polls once a second until a description is parsed, waking all threads each time. The CRC
        // request is repeated with a growing gap: first after more than 10 s, then 20 s later,
        // then 30 s later, and so on.
        long lastRequest = System.currentTimeMillis();
        long interval = 10000L;
        while (GameWorld.mapData == null) {
            if (System.currentTimeMillis() - lastRequest > interval) {
                requestMapCrc();
                lastRequest = System.currentTimeMillis();
                interval += 10000L;
            }
            this.wakeAll();
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ex2) {
                ex2.printStackTrace();
            }
        }
        GameWorld.viewBounds = new int[GameWorld.mapData.layerCount][4];
        GameWorld.viewLevels = new int[GameWorld.mapData.layerCount];
        GameWorld.altViewBounds = new int[GameWorld.mapData.layerCount][4];
        this.overviewTiles = new Marker[GameWorld.mapData.gridSize * GameWorld.mapData.gridSize];
        // gridBounds takes the range that rangeFor returns at baseLevel for the given limits;
        // updateVisibleTiles clamps the overview window to it.
        final int[] range = GameWorld.mapData.rangeFor(new int[] { Integer.MIN_VALUE, Integer.MAX_VALUE, -1073741824, 1073741823 }, 0, GameWorld.mapData.baseLevel);
        this.gridBounds[0] = range[0];
        this.gridBounds[1] = range[1];
        this.gridBounds[2] = range[2];
        this.gridBounds[3] = range[3];
        GameWorld.overviewBounds = new int[] { Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE };
    }
    
    /**
     * Asks for the CRC of the base map and then of the alternate map. Without a connection it asks
     * for the map itself instead. Every failure is only printed, and the two maps are tried
     * independently, so a failure on the base map does not skip the alternate one.
     */
    private void requestMapCrc() {
        try {
            this.requester.requestData(false);
        }
        catch (NoConnectionException ex) {
            System.out.println("No internet while requesting TMFD CRC! Using cache...");
            try {
                this.requester.requestMap(false);
            }
            catch (IOFailure ioFailure) {
                ioFailure.printStackTrace();
                System.out.println("If this happens the program can not run since no TMFD was present in cache and no connection to the internet was preset. Hence the program will end. *end*");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            this.requester.requestData(true);
        }
        catch (NoConnectionException ex2) {
            System.out.println("No internet while requesting TMFD CRC! Using cache...");
            try {
                this.requester.requestMap(true);
            }
            catch (IOFailure ioFailure2) {
                ioFailure2.printStackTrace();
                System.out.println("If this happens the program can not run since no TMFD was present in cache and no connection to the internet was preset. Hence the program will end. *end*");
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * For each layer index: derives the level from the camera's saved zoom, computes the tile
     * range of the main view (and of the second view when enabled), records both for isTileLoaded,
     * requests tiles in range through loadTiles and evicts the rest through removeStaleTiles. Any
     * exception ends the pass silently, for example while mapData is still null.
     */
    public final void updateTileStates() {
        try {
            final int cameraZoom = (int)this.camera.savedZoom;
            final int[] mainView = this.camera.computeBounds();
            int[] secondView = null;
            if (GameWorld.secondViewEnabled) {
                secondView = this.secondCamera.computeBounds();
            }
            for (int i = 0; i < GameWorld.mapData.layerCount; ++i) {
                final int level = GameWorld.mapData.tileIndexAt(i, cameraZoom);
                final int layerId = GameWorld.mapData.layerIdAt(i);
                GameWorld.mapData.fillBounds(mainView, layerId, level, this.boundsBuffer);
                GameWorld.viewBounds[i][0] = this.boundsBuffer[0];
                GameWorld.viewBounds[i][1] = this.boundsBuffer[1];
                GameWorld.viewBounds[i][2] = this.boundsBuffer[2];
                GameWorld.viewBounds[i][3] = this.boundsBuffer[3];
                GameWorld.viewLevels[i] = level;
                // Layers 2 and 3 only load tiles at level 4 or lower; at higher levels their tiles
                // are still evicted but no new ones are requested.
                if ((layerId != 3 && layerId != 2) || level <= 4) {
                    this.loadTiles(layerId, level, this.boundsBuffer);
                }
                int[] altBounds;
                // The main and second ranges are kept in separate arrays so that removeStaleTiles
                // receives both.
                if (GameWorld.secondViewEnabled) {
                    altBounds = new int[4];
                    final int[] copy = new int[4];
                    copy[0] = this.boundsBuffer[0];
                    copy[1] = this.boundsBuffer[1];
                    copy[2] = this.boundsBuffer[2];
                    copy[3] = this.boundsBuffer[3];
                    this.boundsBuffer = copy;
                    GameWorld.mapData.fillBounds(secondView, layerId, level, altBounds);
                    GameWorld.altViewBounds[i][0] = altBounds[0];
                    GameWorld.altViewBounds[i][1] = altBounds[1];
                    GameWorld.altViewBounds[i][2] = altBounds[2];
                    GameWorld.altViewBounds[i][3] = altBounds[3];
                    if ((layerId != 3 && layerId != 2) || level <= 4) {
                        this.loadTiles(layerId, level, altBounds);
                    }
                }
                else {
                    // With the second view off, the empty bounds let no coordinate fall inside
                    // them, and only the main range keeps tiles.
                    altBounds = GameWorld.emptyBounds;
                }
                this.removeStaleTiles(layerId, level, this.boundsBuffer, altBounds);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * One pass of the source thread. When the pipeline has pending work, either deliverResults
     * runs (if a prefetcher exists and reports finished) or processResponse is given requestQueue,
     * the cache and mapData; the thread then yields. Exceptions are printed and the loop goes on.
     */
    public final void processSource() {
        try {
            if (!this.pipeline.isPendingEmpty()) {
                if (this.prefetcher != null && this.prefetcher.finished) {
                    this.pipeline.deliverResults();
                }
                else {
                    this.pipeline.processResponse(this.requestQueue, this.cache, GameWorld.mapData);
                }
                Thread.yield();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * One pass of the task thread: dispatches at most one queued task, lays labels out again when
     * paused with stale data, lets the pipeline and requester do their periodic work, and then
     * sleeps on workerLock when nothing is left, or yields otherwise.
     */
    public final void processTasks() {
        try {
            synchronized (this.taskQueue) {
                if (this.taskQueue.size() > 0) {
                    final Vector task = (Vector)this.taskQueue.elementAt(0);
                    if (task.size() > 1) {
                        final Marker marker = (Marker)task.elementAt(1);
                        // Element 2 true marks a first-stage task; false marks a second-stage task
                        // from enqueueTile or loadTiles.
                        final boolean detailFlag = ((boolean[])task.elementAt(2))[0];
                        this.taskQueue.removeElementAt(0);
                        final TileKey tile = marker.host;
                        final int index = (int)task.elementAt(0);
                        final boolean tileLoaded = isTileLoaded(tile);
                        final boolean tileInView = isTileInView(marker, index, detailFlag ? 1 : 0);
                        // A task is still sent if its tile lies in the current view ranges or is
                        // an overview tile in view; otherwise it is dropped.
                        if (!tile.isCancelled(index) && (tileLoaded || tileInView)) {
                            // Second-stage tasks are sent only while prefetchEnabled is set; with
                            // it off they are cancelled.
                            if (this.prefetchEnabled || detailFlag) {
                                this.requester.load(marker, index, detailFlag, false);
                            }
                            else if (!this.prefetchEnabled) {
                                tile.cancel(index);
                            }
                        }
                        else if (detailFlag) {
                            tile.clearRequested(index);
                        }
                        else {
                            tile.cancel(index);
                        }
                    }
                    else {
                        // A one-element file task: its Profile's key names the file to request.
                        this.taskQueue.removeElementAt(0);
                        this.requester.requestFile(((Profile)task.elementAt(0)).getKey());
                    }
                }
            }
            // Relayout runs only while a map exists, nothing is loading, all queues are empty, the
            // engine is paused and refreshed is false. A layout that reports a change reopens
            // tryStartLoad and lets resume clear again.
            if (GameWorld.mapData != null && !this.loading && this.hasIdleWork() && this.paused && !this.refreshed) {
                for (int i = 0; i < GameWorld.mapData.layerCount; ++i) {
                    synchronized (this.layers[i]) {
                        for (int j = 0; j < this.layers[i].size(); ++j) {
                            if (((Marker)this.layers[i].elementAt(j)).layoutLabels(this.selfRef, this.loading)) {
                                this.loadStarted = false;
                                this.cleared = false;
                            }
                        }
                    }
                }
                this.refreshed = true;
            }
            this.pipeline.flushIfIdle();
            // Keys left unanswered past their timeout are sent again.
            this.requester.checkTimeout();
            // Sleeping needs both queues empty and the engine not in the paused-but-unrefreshed
            // state, unless loading. In that one state the loop keeps running, so the relayout
            // above gets its turn once the queues drain.
            if (this.pipeline.getQueueSize() == 0 && this.taskQueue.size() == 0 && ((this.refreshed && this.paused) || !this.paused || this.loading)) {
                synchronized (GameWorld.workerLock) {
                    try {
                        GameWorld.workerLock.wait();
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            else {
                Thread.yield();
            }
            // A stop request parks the thread on pauseLock until wakeAll notifies it; the flag is
            // checked again on the next pass.
            if (this.stopRequested) {
                synchronized (GameWorld.pauseLock) {
                    try {
                        GameWorld.pauseLock.wait();
                    }
                    catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }
    }
    
    /**
     * One pass of the result thread. It drains requestQueue, whose items are arrays of {bytes,
     * Profile, TileKey}, and routes each by key to CRC answers, map descriptions, images or tile
     * data. Results whose tile is neither in the view ranges nor an overview tile in view are
     * dropped, as in processTasks. When the queue is empty it may suspend the engine, and it then
     * sleeps on writerLock.
     */
    public final void processResults() {
        try {
            for (Object[] result = (Object[])this.requestQueue.poll(); result != null; result = (Object[])this.requestQueue.poll()) {
                final TileKey tile = (TileKey)result[2];
                final Profile profile = (Profile)result[1];
                final boolean tileLoaded = isTileLoaded(tile);
                boolean tileInView = false;
                if (tile != null) {
                    tileInView = isTileInView(tile.tileData, profile.index, profile.detailFlag);
                }
                if (tileLoaded || tileInView) {
                    final byte[] data = (byte[])result[0];
                    final String name = profile.getKey();
                    if (tile != null && tile.isCancelled(profile.index)) {
                        if (profile.detailFlag == 1) {
                            tile.clearRequested(profile.index);
                        }
                        else {
                            tile.cancel(profile.index);
                        }
                    }
                    else if (name.equals(Requester.baseCrcName)) {
                        this.cachedCrc = 0;
                        for (int i = 0; i < data.length; ++i) {
                            this.cachedCrc = (this.cachedCrc << 8 | (data[i] & 0xFF));
                        }
                        if (this.cachedCrc != 0) {
                            this.requester.requestMap(false);
                        }
                        else {
                            this.requester.requestData(false);
                        }
                    }
                    else if (name.equals(Requester.altCrcName)) {
                        this.cachedCrcAlt = 0;
                        for (int j = 0; j < data.length; ++j) {
                            this.cachedCrcAlt = (this.cachedCrcAlt << 8 | (data[j] & 0xFF));
                        }
                        if (this.cachedCrcAlt != 0) {
                            this.requester.requestMap(true);
                        }
                        else {
                            this.requester.requestData(true);
                        }
                    }
                    else if (name.equals(Requester.baseMapName)) {
                        // The map is cached under the CRC it was fetched with, so a later CRC
                        // mismatch can tell it is out of date; a map that does not parse is not
                        // kept, so the retry fetches it again.
                        if (this.loadBaseMap(data) && !this.mapLoaded) {
                            this.cache.put(name, data, this.cachedCrc);
                        }
                    }
                    else if (name.equals(Requester.altMapName)) {
                        if (this.loadAltMap(data) && !this.altLoaded) {
                            this.cache.put(name, data, this.cachedCrcAlt);
                        }
                    }
                    else if (FieldDescriptor.isByte(name)) {
                        this.cacheImage(name, data);
                        this.cache.put(name, data, 0);
                    }
                    else {
                        // Any other key is tile data. The loop looks for the marker in the tile's
                        // layer whose host matches the tile; if several match, the last one wins.
                        final Vector layer = this.layers[GameWorld.mapData.layerIndexOf(profile.layerId)];
                        Marker marker = null;
                        synchronized (layer) {
                            for (int k = 0; k < layer.size(); ++k) {
                                final Marker candidate = (Marker)layer.elementAt(k);
                                if (tile.matchesKey(candidate.host)) {
                                    marker = candidate;
                                }
                            }
                        }
                        // Tile data is parsed only if a marker exists or the tile feeds the
                        // overview grid. A parse exception or a null result goes to failLoad,
                        // which purges the stored copies and re-requests.
                        if (marker != null || tileInView) {
                            final int detailFlag = profile.detailFlag;
                            MapLayer mapLayer = null;
                            try {
                                mapLayer = this.parseTileMap(data, profile);
                            }
                            catch (Exception ex) {
                                this.failLoad(tile, profile);
                                continue;
                            }
                            if (mapLayer != null) {
                                if (marker == null && !tileInView) {
                                    System.out.println("!!! Found no tilemap: " + tile);
                                }
                                else {
                                    final int index = profile.index;
                                    final int layerId = profile.layerId;
                                    // First stage: the parsed layer becomes a render list, which
                                    // is triangulated and moved into map coordinates before it is
                                    // stored.
                                    if (detailFlag == 1) {
                                        final Vector renderList = mapLayer.buildRenderList(GameWorld.mapData);
                                        mapLayer.releaseItems();
                                        this.renderer.triangulatePolygons(renderList, mapLayer);
                                        this.adjustCoords(renderList, mapLayer);
                                    }
                                    else {
                                        // Second stage: if its maxLevel differs from that of the
                                        // first stage already held, the cached copies of both are
                                        // purged, the marker is reset, both CRCs are requested
                                        // again, and this result is skipped.
                                        final MapLayer firstStage = marker.layerAt(index);
                                        if (firstStage != null && firstStage.maxLevel != mapLayer.maxLevel) {
                                            this.cache.remove(name);
                                            this.cache.remove(firstStage.getName());
                                            this.memoryCache.remove(name);
                                            this.memoryCache.remove(firstStage.getName());
                                            marker.reset();
                                            this.requester.requestData(false);
                                            this.requester.requestData(true);
                                            continue;
                                        }
                                    }
                                    // The first first-stage result sets the marker's cursor from
                                    // the layer's category and copies it into the tile's cancel
                                    // mask; loadTiles keeps the two in step later.
                                    if (marker != null && detailFlag == 1 && marker.cursor == -1) {
                                        final char category = mapLayer.category;
                                        marker.cursor = category;
                                        tile.setCancelMask(category);
                                    }
                                    // A first-stage result queues the matching second stage
                                    // through enqueueTile. This is skipped for layer 1, for layers
                                    // where mapData.hasType is false, and for entries already
                                    // pending or cancelled.
                                    if (!tile.isPending(index) && marker != null && detailFlag == 1 && GameWorld.mapData.hasType(layerId) && layerId != 1 && !tile.isCancelled(index)) {
                                        this.enqueueTile(marker, index);
                                    }
                                    if (tileInView) {
                                        this.applyTileData(mapLayer, tile);
                                    }
                                    if (marker != null) {
                                        marker.setData(mapLayer, index, mapLayer.renderList, detailFlag == 0);
                                        // First stage: the entry is marked received, then a file
                                        // task is queued, once per name, for each -3 item whose
                                        // second value is an interned string index.
                                        if (detailFlag == 1) {
                                            tile.markReceived(index);
                                            synchronized (mapLayer.renderList) {
                                                for (int l = 0; l < mapLayer.renderList.size(); l += 2) {
                                                    if (((int[])mapLayer.renderList.elementAt(l))[0] == -3) {
                                                        final String internedName = lookupString(((int[])mapLayer.renderList.elementAt(l))[1]);
                                                        if (!this.requestedNames.containsKey(internedName)) {
                                                            final Vector<Profile> fileTask = new Vector<Profile>();
                                                            fileTask.addElement(new Profile(internedName));
                                                            synchronized (this.taskQueue) {
                                                                this.taskQueue.addElement(fileTask);
                                                            }
                                                            this.requestedNames.put(internedName, new Object());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            tile.markPending(index);
                                            mapLayer.releaseNames();
                                        }
                                        mapLayer.clearRenderList();
                                        // New second-stage data makes the labels stale: cursors
                                        // are reset and refreshed is set false, so processTasks
                                        // lays them out again while paused.
                                        if (detailFlag == 0) {
                                            marker.resetCursors();
                                            this.loadStarted = false;
                                            this.refreshed = false;
                                        }
                                        notifyWorker();
                                        // Layer-0 first-stage results set the entry's bit in
                                        // dirtyMask; for example, index 3 sets the bit of value 8.
                                        // loadTiles calls refreshTile for it once everything is
                                        // settled.
                                        if (layerId == 0 && detailFlag == 1) {
                                            this.dirtyMask |= 1 << index;
                                        }
                                        this.camera.markDirty();
                                    }
                                }
                            }
                            else {
                                this.failLoad(tile, profile);
                            }
                            try {
                                Thread.sleep(1L);
                            }
                            catch (InterruptedException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                }
                else if (profile.detailFlag == 1) {
                    tile.clearRequested(profile.index);
                }
                else {
                    tile.cancel(profile.index);
                }
            }
            Thread.yield();
            // With the queue drained and nothing loading, an engine that is already idle is
            // suspended again and redrawn. The thread then sleeps on writerLock until notifyWriter
            // or wakeAll.
            if (this.requestQueue.isEmpty()) {
                if (!this.loading && this.isIdle()) {
                    this.suspend();
                    this.camera.markDirty();
                }
                try {
                    synchronized (GameWorld.writerLock) {
                        GameWorld.writerLock.wait();
                    }
                }
                catch (InterruptedException ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        catch (Exception ex4) {
            ex4.printStackTrace();
        }
    }
    
    /**
     * Drops a tile whose data could not be used. It removes the key from the persistent, memory
     * and temporary stores, plus the first stage's key when a second stage failed. It also removes
     * any still-queued task for the tile, forgets the TileKey, resets the marker and asks again
     * for both CRCs. If the tile is still in range, the next loadTiles pass creates it again
     * because its key is gone from tileInfos.
     */
    private void failLoad(final TileKey tileInfo, final Profile profile) {
        final String name = profile.getKey();
        this.cache.remove(name);
        this.memoryCache.remove(name);
        this.tempStore.remove(name);
        final Marker tileData = tileInfo.tileData;
        final MapLayer layer;
        if (profile.detailFlag == 0 && (layer = tileData.layerAt(profile.index)) != null) {
            final String firstStageName = layer.getName();
            this.cache.remove(firstStageName);
            this.memoryCache.remove(firstStageName);
            this.tempStore.remove(firstStageName);
        }
        this.tryResolve(profile);
        this.removeEntry(tileInfo);
        tileData.reset();
        try {
            this.requester.requestData(false);
            this.requester.requestData(true);
        }
        catch (NoConnectionException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The static notify methods synchronize on the class and then on their lock; notifyAll wakes
     * every waiter on that lock.
     */
    public static final synchronized void notifyWorker() {
        synchronized (GameWorld.workerLock) {
            GameWorld.workerLock.notifyAll();
        }
    }
    
    public static final synchronized void notifyReader() {
        synchronized (GameWorld.readerLock) {
            GameWorld.readerLock.notifyAll();
        }
    }
    
    public static final synchronized void notifyWriter() {
        synchronized (GameWorld.writerLock) {
            GameWorld.writerLock.notifyAll();
        }
    }
    
    /**
     * Decodes and keeps an image only the first time a name is seen; later bytes for the same name
     * are ignored. Image.createImage throws IllegalArgumentException on bytes it cannot decode.
     */
    public final void cacheImage(final String name, final byte[] data) {
        if (!this.images.containsKey(name)) {
            this.images.put(name, Image.createImage(data, 0, data.length));
        }
    }
    
    /**
     * Drops every tracked tile and marker and the renderer's label state, so the next
     * updateTileStates pass creates tiles from scratch.
     */
    public final void resetTiles() {
        synchronized (this.tiles) {
            this.tiles = new Vector();
        }
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new Vector();
        }
        this.tileInfos = new Vector();
        this.renderer.clearLabelBounds();
        this.renderer.clearCallouts();
        this.renderer.clearPendingLabels();
    }
    
    /**
     * Discards queued tasks and undelivered results and resets the pipeline; setBaseUrl calls it
     * when reconnecting.
     */
    public final void clearTasks() {
        synchronized (this.taskQueue) {
            this.taskQueue = new Vector();
        }
        this.pipeline.resetState();
        this.requestQueue.clear();
    }
    
    /**
     * Looks for an image in the decoded table, then the memory store, then the persistent cache.
     * Bytes are decoded again on each call, because decoded results are not added to the table.
     * Bytes found only in the persistent cache are put into the memory store; bytes that fail to
     * decode are removed from the store they came from. Returns null when nothing decodes.
     */
    public final Image getImage(final String name) {
        Image image = null;
        if ((image = (Image)this.images.get(name)) != null) {
            return image;
        }
        Image decoded = null;
        final byte[] memoryBytes;
        if ((memoryBytes = this.memoryCache.get(name)) != null) {
            try {
                decoded = Image.createImage(memoryBytes, 0, memoryBytes.length);
            }
            catch (IllegalArgumentException ex) {
                this.memoryCache.remove(name);
            }
        }
        else {
            final byte[] storedBytes;
            if ((storedBytes = this.cache.get(name)) != null) {
                try {
                    decoded = Image.createImage(storedBytes, 0, storedBytes.length);
                    this.memoryCache.put(name, storedBytes, 0);
                }
                catch (IllegalArgumentException ex2) {
                    this.cache.remove(name);
                }
            }
        }
        return decoded;
    }
    
    /**
     * In layer layerId, the marker at zoom level gets entry index marked loaded; markers at other
     * zooms are marked unloaded for every entry that shares its kind and id, so the shared content
     * is shown from one zoom only.
     */
    private void refreshTile(final int layerId, final int level, final int index) {
        final IndexMatch entry = GameWorld.mapData.entryAt(layerId, level, index);
        final char kind = entry.kind;
        final long id = entry.id;
        synchronized (this.layers[GameWorld.mapData.layerIndexOf(layerId)]) {
            for (int size = this.layers[GameWorld.mapData.layerIndexOf(layerId)].size(), i = 0; i < size; ++i) {
                final Marker marker = (Marker)this.layers[GameWorld.mapData.layerIndexOf(layerId)].elementAt(i);
                // limit holds the marker's zoom level and capacity its entry count, as passed to
                // the Marker constructor in addTile.
                if (marker.limit != level) {
                    for (int j = 0; j < marker.capacity; ++j) {
                        final IndexMatch other = GameWorld.mapData.entryAt(layerId, marker.limit, j);
                        if (other.kind == kind && other.id == id) {
                            marker.setVisible(j, false);
                            this.camera.markDirty();
                        }
                    }
                }
                else {
                    marker.setVisible(index, true);
                    this.camera.markDirty();
                }
            }
        }
    }
    
    /**
     * Builds a MapLayer from tile bytes. When the first two bytes, read big-endian, equal 8075,
     * the data is inflated first. An inflate error or a false result from MapLayer.load gives
     * null. Fewer than two bytes throw, which processResults treats as a failed load.
     */
    private MapLayer parseTileMap(byte[] data, final Profile profile) {
        final MapLayer mapLayer = new MapLayer();
        if (profile != null) {
            mapLayer.layerInfo = profile;
        }
        if (((data[0] << 8 & 0xFF00) | (data[1] & 0xFF)) == 8075) {
            try {
                data = this.decompress(data);
            }
            catch (IOException ex) {
                return null;
            }
        }
        if (mapLayer.load(new BitBuffer(data), GameWorld.mapData, false)) {
            return mapLayer;
        }
        System.out.println("Failed to load map!");
        return null;
    }
    
    /**
     * Inflates the whole stream through InflaterStream one byte per read into a doubling buffer,
     * and returns an array trimmed to the bytes read.
     */
    private byte[] decompress(final byte[] data) throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        final InflaterStream inflaterStream = new InflaterStream(in);
        byte[] buffer = new byte[1024];
        int count = 0;
        int read = 0;
        while ((read = inflaterStream.read(buffer, count, 1)) != -1) {
            // Growing while count + 1 >= length keeps at least one free slot before the next
            // single-byte read, e.g. after 1023 bytes the buffer grows to 2048.
            if ((count += read) + 1 >= buffer.length) {
                final byte[] grown = new byte[buffer.length << 1];
                System.arraycopy(buffer, 0, grown, 0, buffer.length);
                buffer = grown;
            }
        }
        final byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }
    
    /**
     * Queues the second stage (flag false) of one entry. markFailed sets the flag that loadTiles
     * checks with isFailed before it queues a second stage, so loadTiles does not queue the same
     * entry twice.
     */
    public final void enqueueTile(final Marker marker, final int index) {
        final Vector<Object> task = new Vector<Object>();
        task.setSize(4);
        task.setElementAt(new Integer(index), 0);
        task.setElementAt(marker, 1);
        task.setElementAt(new boolean[] { false }, 2);
        task.setElementAt(marker.host, 3);
        this.enqueueTask(task);
        marker.host.markFailed(index);
        notifyWorker();
    }
    
    /**
     * Evicts markers of one layer and forgets their TileKeys. Layer 0 keeps markers of other
     * levels within 10 of the current one while the queues are busy: at level 12, a level-11
     * marker stays while tiles load, but a level-1 marker goes at once. At the current level, a
     * layer-0 marker goes only when it lies outside both ranges. Other layers drop every marker of
     * another level and any marker lying beyond both ranges on the same side.
     */
    private void removeStaleTiles(final int layerId, final int level, final int[] mainRange, final int[] altRange) {
        final boolean hasIdleWork = this.hasIdleWork();
        synchronized (this.layers[GameWorld.mapData.layerIndexOf(layerId)]) {
            for (int i = 0; i < this.layers[GameWorld.mapData.layerIndexOf(layerId)].size(); ++i) {
                final Marker marker = (Marker)this.layers[GameWorld.mapData.layerIndexOf(layerId)].elementAt(i);
                final int zoomLevel = marker.limit;
                final int[] coords = marker.sizes;
                if (layerId == 0) {
                    if (zoomLevel == level && (coords[0] < mainRange[0] || coords[0] > mainRange[1] || coords[1] < mainRange[2] || coords[1] > mainRange[3]) && (coords[0] < altRange[0] || coords[0] > altRange[1] || coords[1] < altRange[2] || coords[1] > altRange[3])) {
                        this.layers[GameWorld.mapData.layerIndexOf(layerId)].removeElementAt(i);
                        this.removeTile(coords[0], coords[1], zoomLevel, layerId);
                        // Decrementing i revisits the index that now holds the next element.
                        --i;
                    }
                    else if (zoomLevel < level - 10 || zoomLevel > level + 10) {
                        this.layers[GameWorld.mapData.layerIndexOf(layerId)].removeElementAt(i);
                        this.removeTile(coords[0], coords[1], zoomLevel, layerId);
                        --i;
                    }
                    else if (zoomLevel != level && hasIdleWork) {
                        this.layers[GameWorld.mapData.layerIndexOf(layerId)].removeElementAt(i);
                        this.removeTile(coords[0], coords[1], zoomLevel, layerId);
                        --i;
                    }
                }
                else if (zoomLevel != level || (coords[0] < mainRange[0] && coords[0] < altRange[0]) || (coords[0] > mainRange[1] && coords[0] > altRange[1]) || (coords[1] < mainRange[2] && coords[1] < altRange[2]) || (coords[1] > mainRange[3] && coords[1] > altRange[3])) {
                    this.layers[GameWorld.mapData.layerIndexOf(layerId)].removeElementAt(i);
                    this.removeTile(coords[0], coords[1], zoomLevel, layerId);
                    --i;
                }
            }
        }
    }
    
    /**
     * Resets the label cursors on every marker and empties tiles and the requested keys. Before a
     * map is parsed, layers is null and only the requested keys are cleared, as in the
     * constructor's call through resume.
     */
    public final void clearAll() {
        if (this.layers != null) {
            for (int i = 0; i < this.layers.length; ++i) {
                synchronized (this.layers[i]) {
                    for (int j = 0; j < this.layers[i].size(); ++j) {
                        ((Marker)this.layers[i].elementAt(j)).resetCursors();
                    }
                }
            }
            this.tiles.removeAllElements();
        }
        this.clearRequested();
    }
    
    /**
     * Requests every tile in the given range: existing tiles get their needed entries re-queued,
     * missing ones are created. settled tracks which entry indices are fully settled across matched
     * tiles; it is sized from the first tile found, assuming every tile in the layer has the same
     * entry count.
     */
    private void loadTiles(final int layerId, final int level, final int[] range) {
        // Layer 1 loads nothing until setMapName gives a name.
        if (layerId == 1 && this.mapName == null) {
            return;
        }
        final boolean hasIdleWork = this.hasIdleWork();
        this.newTiles.removeAllElements();
        boolean[] settled = null;
        boolean allSettled = true;
        for (int i = range[0]; i <= range[1]; ++i) {
            for (int j = range[2]; j <= range[3]; ++j) {
                boolean found = false;
                synchronized (this.tileInfos) {
                    for (int size = this.tileInfos.size(), k = 0; k < size; ++k) {
                        final TileKey tileInfo = (TileKey)this.tileInfos.elementAt(k);
                        if (tileInfo.matchesKey(i, j, level, layerId)) {
                            found = true;
                            // Keys flagged queued count as found but skip every per-entry check.
                            if (!tileInfo.queued) {
                                final Marker tileData = tileInfo.tileData;
                                final int entryCount = tileData.capacity;
                                if (settled == null) {
                                    settled = new boolean[entryCount];
                                    for (int l = 0; l < entryCount; ++l) {
                                        settled[l] = true;
                                    }
                                }
                                // Brings the key's cancel mask in line with the marker cursor once
                                // processResults has set it; -1 means not yet set.
                                if (tileData.cursor != tileInfo.cancelMask && tileData.cursor != -1) {
                                    tileInfo.setCancelMask(tileData.cursor);
                                }
                                for (int entry = 0; entry < entryCount; ++entry) {
                                    // A first stage is queued when the key reports the entry as
                                    // needed, or, while the queues are idle, for any entry that is
                                    // neither cancelled nor received.
                                    if (tileInfo.isNeeded(entry) || (hasIdleWork && !tileInfo.isCancelled(entry) && !tileInfo.isReceived(entry))) {
                                        final Vector<Object> task = new Vector<Object>();
                                        task.setSize(4);
                                        task.setElementAt(new Integer(entry), 0);
                                        task.setElementAt(tileInfo.tileData, 1);
                                        task.setElementAt(new boolean[] { true }, 2);
                                        task.setElementAt(tileInfo, 3);
                                        tileInfo.markRequested(entry);
                                        this.enqueueTask(task);
                                        settled[entry] = false;
                                    }
                                    // While idle, an entry that is pending and not yet
                                    // second-staged gets its second stage queued; markFailed keeps
                                    // it from being queued again.
                                    if (hasIdleWork && !tileInfo.isCancelled(entry) && tileInfo.isPending(entry) && !tileInfo.isFailed(entry)) {
                                        final Vector<Object> secondStage = new Vector<Object>();
                                        secondStage.setSize(4);
                                        secondStage.setElementAt(new Integer(entry), 0);
                                        secondStage.setElementAt(tileInfo.tileData, 1);
                                        secondStage.setElementAt(new boolean[] { false }, 2);
                                        secondStage.setElementAt(tileInfo, 3);
                                        tileInfo.markFailed(entry);
                                        this.enqueueTask(secondStage);
                                    }
                                    // An entry still requested but neither received nor cancelled
                                    // is not settled, and it keeps allSettled false.
                                    if (tileInfo.isRequested(entry) && !tileInfo.isCancelled(entry) && !tileInfo.isReceived(entry)) {
                                        settled[entry] = false;
                                        allSettled = false;
                                    }
                                }
                            }
                            // The scan stops at the first matching key.
                            break;
                        }
                    }
                }
                // Missing tiles are collected and created after the scan, outside the tileInfos
                // lock; addTile itself appends to tileInfos.
                if (!found) {
                    this.newTiles.addElement(new TileKey(i, j, layerId, level));
                    allSettled = false;
                }
            }
        }
        for (int i = 0; i < this.newTiles.size(); ++i) {
            final TileKey newTile = (TileKey)this.newTiles.elementAt(i);
            this.addTile(newTile.lat, newTile.lon, layerId, level, newTile);
        }
        // While idle, each settled entry becomes visible on every marker of this layer and level,
        // and any change marks the camera dirty.
        if (hasIdleWork && settled != null) {
            synchronized (this.tileInfos) {
                for (int size = this.tileInfos.size(), i = 0; i < size; ++i) {
                    final TileKey other = (TileKey)this.tileInfos.elementAt(i);
                    if (other.detailLevel == level && other.layerId == layerId) {
                        final Marker otherMarker = other.tileData;
                        for (int otherCount = otherMarker.capacity, entry = 0; entry < otherCount; ++entry) {
                            // Only settled.length < entry guards the index; entry equal to the
                            // length would throw, so this relies on every marker having the same
                            // count as the array.
                            if (settled.length < entry || settled[entry]) {
                                if (!otherMarker.isVisible(entry)) {
                                    this.camera.markDirty();
                                }
                                otherMarker.setVisible(entry, true);
                            }
                        }
                    }
                }
            }
        }
        // Example: a dirtyMask of 5 with every entry settled calls refreshTile for entries 0 and 2
        // and leaves dirtyMask at 0.
        if (allSettled && layerId == 0 && settled != null) {
            for (int entry = 0; entry < settled.length; ++entry) {
                if (settled[entry] && (this.dirtyMask & 1 << entry) > 0) {
                    this.dirtyMask &= ~(1 << entry);
                    this.refreshTile(layerId, level, entry);
                }
            }
        }
    }
    
    /**
     * Keeps the overview grid of layer-0 tiles at baseLevel centred on the camera. It finds the
     * camera's tile at baseLevel, clamps a window of gridSize columns and rows around it to
     * gridBounds, and does work only when the window has moved. Markers that left the window free
     * their slot; each window cell without a marker gets a new marker in a free slot and a
     * first-stage request for entry 0.
     */
    public final void updateVisibleTiles() {
        if (this.overviewTiles == null) {
            return;
        }
        final int baseLevel = GameWorld.mapData.baseLevel;
        GameWorld.mapData.computeRange(GameWorld.mapData.layerIndexOf(0), baseLevel, (int)this.camera.getX(), (int)this.camera.getY(), this.tilePosition);
        // Example: gridSize 3 gives half 1, so camera tile column 20, row 40 yields columns 19 to
        // 21 and rows 39 to 41, cut back where gridBounds is narrower.
        final int half = (GameWorld.mapData.gridSize - 1) / 2;
        final int firstColumn = (this.tilePosition[0] - half < this.gridBounds[0]) ? this.gridBounds[0] : (this.tilePosition[0] - half);
        final int lastColumn = (this.tilePosition[0] + half > this.gridBounds[1]) ? this.gridBounds[1] : (this.tilePosition[0] + half);
        final int firstRow = (this.tilePosition[1] - half < this.gridBounds[2]) ? this.gridBounds[2] : (this.tilePosition[1] - half);
        final int lastRow = (this.tilePosition[1] + half > this.gridBounds[3]) ? this.gridBounds[3] : (this.tilePosition[1] + half);
        if (GameWorld.overviewBounds != null && (GameWorld.overviewBounds[0] != firstColumn || GameWorld.overviewBounds[1] != lastColumn || GameWorld.overviewBounds[2] != firstRow || GameWorld.overviewBounds[3] != lastRow)) {
            GameWorld.overviewBounds[0] = firstColumn;
            GameWorld.overviewBounds[1] = lastColumn;
            GameWorld.overviewBounds[2] = firstRow;
            GameWorld.overviewBounds[3] = lastRow;
            int covered = 0;
            int free = 0;
            // covered sets bit row*gridSize+column for each cell that holds a marker, and free
            // sets bit i for each empty slot. Overview markers store {row, column} in sizes.
            for (int i = 0; i < this.overviewTiles.length; ++i) {
                if (this.overviewTiles[i] != null) {
                    final int[] coords = this.overviewTiles[i].sizes;
                    if (coords[1] >= firstColumn && coords[1] <= lastColumn && coords[0] >= firstRow && coords[0] <= lastRow) {
                        final int row = coords[0] - firstRow;
                        final int column = coords[1] - firstColumn;
                        covered |= 1 << row * GameWorld.mapData.gridSize + column;
                    }
                    else {
                        this.overviewTiles[i] = null;
                        free |= 1 << i;
                    }
                }
                else {
                    free |= 1 << i;
                }
            }
            for (int j = 0; j < this.overviewTiles.length; ++j) {
                if ((1 << j & covered) == 0x0) {
                    // Cell j maps to column j%3 and row j/3 of the window; for example, j = 5 is
                    // column 2, row 1.
                    final int column = firstColumn + j % 3;
                    final int row = firstRow + j / 3;
                    for (int k = 0; k < this.overviewTiles.length; ++k) {
                        if ((1 << k & free) > 0) {
                            final TileKey tileInfo = new TileKey(row, column, 0, GameWorld.mapData.baseLevel);
                            final Marker marker = new Marker(1, new int[] { row, column }, 0, GameWorld.mapData.baseLevel, tileInfo);
                            final Vector<Object> task = new Vector<Object>();
                            task.setSize(4);
                            task.setElementAt(new Integer(0), 0);
                            task.setElementAt(marker, 1);
                            task.setElementAt(new boolean[] { true }, 2);
                            task.setElementAt(tileInfo, 3);
                            tileInfo.markRequested(0);
                            this.enqueueTask(task);
                            notifyWorker();
                            this.overviewTiles[k] = marker;
                            free &= ~(1 << k);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True only for a first-stage request (flag 1) of entry 0 on a layer-0 marker at baseLevel
     * whose row and column fall inside overviewBounds; a null marker gives false.
     */
    public static final boolean isTileInView(final Marker marker, final int index, final int detailFlag) {
        return marker != null && detailFlag == 1 && marker.limit == GameWorld.mapData.baseLevel && marker.mode == 0 && index == 0 && marker.sizes[1] >= GameWorld.overviewBounds[0] && marker.sizes[1] <= GameWorld.overviewBounds[1] && marker.sizes[0] >= GameWorld.overviewBounds[2] && marker.sizes[0] <= GameWorld.overviewBounds[3];
    }
    
    /**
     * Gives freshly parsed data to the overview marker whose key matches, and shows it, only if
     * its entry 0 has not been received yet. The search stops at the first matching slot either
     * way.
     */
    public final void applyTileData(final MapLayer mapLayer, final TileKey tileInfo) {
        if (this.overviewTiles == null) {
            return;
        }
        for (int i = 0; i < this.overviewTiles.length; ++i) {
            if (this.overviewTiles[i] != null && tileInfo.matchesKey(this.overviewTiles[i].host)) {
                if (!this.overviewTiles[i].host.isReceived(0)) {
                    this.overviewTiles[i].setData(mapLayer, 0, mapLayer.renderList, false);
                    this.overviewTiles[i].setVisible(0, true);
                    this.overviewTiles[i].host.markReceived(0);
                    this.camera.markDirty();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Replaces the overview grid with an empty array of gridSize squared slots from the current
     * description.
     */
    public final void resetTileGrid() {
        synchronized (this.overviewTiles) {
            this.overviewTiles = null;
            this.overviewTiles = new Marker[GameWorld.mapData.gridSize * GameWorld.mapData.gridSize];
        }
    }
    
    public final boolean isConnected() {
        return this.pipeline.isConnected();
    }
    
    /**
     * Stores the language, asks again for both CRCs (ignoring a missing connection), calls
     * clearAll on every marker, clears cursors, tiles and requested keys, and wakes all threads.
     */
    public final void setLanguage(final int language) {
        this.language = language;
        try {
            this.requester.requestData(true);
            this.requester.requestData(false);
        }
        catch (NoConnectionException ex) {}
        for (int i = 0; i < this.layers.length; ++i) {
            synchronized (this.layers[i]) {
                for (int j = 0; j < this.layers[i].size(); ++j) {
                    ((Marker)this.layers[i].elementAt(j)).clearAll();
                }
            }
        }
        this.clearAll();
        this.wakeAll();
    }
    
    /**
     * Leaves the paused state and marks labels stale. clearAll runs only on the first resume since
     * cleared was last reset by a label layout.
     */
    public final void resume() {
        this.paused = false;
        this.refreshed = false;
        if (!this.cleared) {
            this.clearAll();
            this.cleared = true;
        }
    }
    
    /**
     * Enters the paused state and reopens tryStartLoad; waking the task thread lets it lay labels
     * out again if refreshed is false.
     */
    public final void suspend() {
        this.paused = true;
        this.loadStarted = false;
        notifyWorker();
    }
    
    /**
     * Any change of name drops layer 1 so that loadTiles rebuilds it. This includes a change from
     * a set name to null, since String.equals(null) is false; the same name, or null to null, does
     * nothing.
     */
    public final void setMapName(final String mapName) {
        if (this.mapName == null && mapName != null) {
            this.mapName = mapName;
            this.reloadTiles(1);
        }
        else if (this.mapName != null && !this.mapName.equals(mapName)) {
            this.mapName = mapName;
            this.reloadTiles(1);
        }
    }
    
    /**
     * Forgets the TileKey of every marker in the layer and empties the layer, so the next
     * loadTiles finds none and creates them again. It does nothing before a description is parsed.
     */
    public final void reloadTiles(final int layerId) {
        if (GameWorld.mapData != null) {
            synchronized (this.layers[GameWorld.mapData.layerIndexOf(layerId)]) {
                for (int size = this.layers[GameWorld.mapData.layerIndexOf(layerId)].size(), i = 0; i < size; ++i) {
                    final Marker marker = (Marker)this.layers[GameWorld.mapData.layerIndexOf(layerId)].elementAt(i);
                    final int[] coords = marker.sizes;
                    this.removeTile(coords[0], coords[1], marker.limit, layerId);
                }
                this.layers[GameWorld.mapData.layerIndexOf(layerId)].removeAllElements();
            }
        }
    }
    
    /**
     * Returns the tag of the current description, not mapName.
     */
    public final String getMapName() {
        return GameWorld.mapData.tag;
    }
    
    /**
     * Idle means paused with labels already laid out.
     */
    public final boolean isIdle() {
        return this.refreshed && this.paused;
    }
    
    /**
     * Sets the pipeline host to baseUrl without its first seven characters. With reconnect true,
     * the queued tasks and results are dropped and a connection is attempted.
     */
    public final void setBaseUrl(final String baseUrl, final String path, final boolean reconnect) {
        final String fullUrl = baseUrl + "/" + path + "/";
        this.pipeline.host = baseUrl.substring(7);
        if (reconnect) {
            this.clearTasks();
            this.pipeline.ensureConnected();
        }
    }
    
    /**
     * Returns how many minutes the tiles of layer layerId stay fresh (0: always).
     */
    public final int getMaxAge(final int layerId) {
        return GameWorld.mapData.getMaxAge(layerId);
    }
    
    /**
     * Removes the first TileKey matching the coordinates, level and layer, and prints a message if
     * none matches.
     */
    private void removeTile(final int lon, final int lat, final int level, final int layerId) {
        synchronized (this.tileInfos) {
            for (int size = this.tileInfos.size(), i = 0; i < size; ++i) {
                if (((TileKey)this.tileInfos.elementAt(i)).matchesKey(lon, lat, level, layerId)) {
                    this.tileInfos.removeElementAt(i);
                    return;
                }
            }
        }
        System.out.println("tried to remove but could not");
    }
    
    private void removeEntry(final TileKey tileInfo) {
        this.removeTile(tileInfo.lon, tileInfo.lat, tileInfo.detailLevel, tileInfo.layerId);
    }
    
    /**
     * True when the task queue, the pipeline and the result queue are all empty; loadTiles and
     * removeStaleTiles do their extra work only in that state.
     */
    private boolean hasIdleWork() {
        return this.taskQueue.size() == 0 && this.pipeline.isIdle() && this.requestQueue.isEmpty();
    }
    
    /**
     * Whether a key lies at the level and inside the range last recorded for its layer by
     * updateTileStates, in the main view or, when enabled, the second view. A null key, or one
     * matching TileKey(0, 0, 0, 0), counts as loaded, so such results are never discarded for
     * being out of view.
     */
    public static final boolean isTileLoaded(final TileKey tileInfo) {
        if (tileInfo == null || tileInfo.matchesKey(new TileKey(0, 0, 0, 0))) {
            return true;
        }
        final int layerId = tileInfo.layerId;
        final int layerIndex = GameWorld.mapData.layerIndexOf(layerId);
        return GameWorld.viewLevels[layerIndex] == tileInfo.detailLevel && ((tileInfo.lon >= GameWorld.viewBounds[layerIndex][0] && tileInfo.lon <= GameWorld.viewBounds[layerIndex][1] && tileInfo.lat >= GameWorld.viewBounds[layerIndex][2] && tileInfo.lat <= GameWorld.viewBounds[layerIndex][3]) || (GameWorld.secondViewEnabled && tileInfo.lon >= GameWorld.altViewBounds[layerIndex][0] && tileInfo.lon <= GameWorld.altViewBounds[layerIndex][1] && tileInfo.lat >= GameWorld.altViewBounds[layerIndex][2] && tileInfo.lat <= GameWorld.altViewBounds[layerIndex][3]));
    }
    
    public final boolean isReady() {
        return this.ready;
    }
    
    /**
     * Stores the local header and file that requestHttp hands to each Callback, and marks the
     * engine ready.
     */
    public final void load(final LevelLoader header, final FileReader file) {
        this.ready = true;
        this.localHeader = header;
        this.localFile = file;
    }
    
    /**
     * Builds a Callback for the url and the current language, loads it from the stored header and
     * file, and keeps it in the vector shared with the Requester. Returns -1 if loading throws or
     * the callback's state is 404, and 42 otherwise.
     */
    public final int requestHttp(final String url) {
        final Callback callback = new Callback(url, this, this.language);
        try {
            callback.load(this.localHeader, this.localFile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        if (callback.state == 404) {
            return -1;
        }
        this.callbacks.addElement(callback);
        return 42;
    }
    
    /**
     * Returns the index of text in the static table, appending it when absent; the search compares
     * with compareTo. A full table doubles; for example, the 65th distinct string grows the 64
     * slots to 128.
     */
    public static final int internString(final String text) {
        for (int i = 0; i < GameWorld.stringCount; ++i) {
            if (i < GameWorld.stringTable.length && GameWorld.stringTable[i] != null && GameWorld.stringTable[i].compareTo(text) == 0) {
                return i;
            }
        }
        if (GameWorld.stringCount >= GameWorld.stringTable.length) {
            final String[] grown = new String[GameWorld.stringTable.length << 1];
            System.arraycopy(GameWorld.stringTable, 0, grown, 0, GameWorld.stringTable.length);
            GameWorld.stringTable = grown;
        }
        GameWorld.stringTable[GameWorld.stringCount] = text;
        ++GameWorld.stringCount;
        return GameWorld.stringCount - 1;
    }
    
    /**
     * The index is expected to come from internString; one beyond the array throws
     * ArrayIndexOutOfBoundsException, and an unused slot returns null.
     */
    public static final String lookupString(final int index) {
        return GameWorld.stringTable[index];
    }
    
    /**
     * Returns true at most once per paused period. The first call while paused sets loadStarted;
     * later calls return false until suspend, a label relayout or a second-stage result clears it.
     * When not paused it always returns false.
     */
    public final boolean tryStartLoad() {
        if (!this.paused) {
            return false;
        }
        if (!this.loadStarted) {
            this.loadStarted = true;
            return true;
        }
        return false;
    }
    
    /**
     * requestedKeys acts as a set, and clearAll empties it.
     */
    public final void markRequested(final String key) {
        this.requestedKeys.put(key, GameWorld.PRESENT);
    }
    
    public final boolean isRequested(final String key) {
        return this.requestedKeys.containsKey(key);
    }
    
    public final void clearRequested() {
        this.requestedKeys.clear();
    }
    
    /**
     * Resets the pipeline only once run() has created the requester.
     */
    public final void cancelRequests() {
        if (this.requester != null) {
            this.pipeline.resetState();
        }
    }
    
    public final void stopDownloads() {
        this.pipeline.resetRetryDelay();
    }
    
    /**
     * Removes the first queued tile task for the same tile, entry and stage as the profile, and
     * reports whether one was found. A profile detailFlag of 1 matches a task flag of true, and
     * file tasks are skipped.
     */
    public final boolean tryResolve(final Profile profile) {
        synchronized (this.taskQueue) {
            for (int i = 0; i < this.taskQueue.size(); ++i) {
                final Vector task = (Vector)this.taskQueue.elementAt(i);
                if (task.size() > 1 && ((TileKey)task.elementAt(3)).matchesKey(profile.tileX, profile.tileY, profile.level, profile.layerId)) {
                    if ((int)task.elementAt(0) == profile.index && (profile.detailFlag == 1) == ((boolean[])task.elementAt(2))[0]) {
                        this.taskQueue.removeElementAt(i);
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Does nothing until run() creates the requester.
     */
    public final void requestFile(final String name) {
        if (this.requester != null) {
            this.requester.requestFile(name);
        }
    }
    
    public final void setSecondViewEnabled(final boolean enabled) {
        GameWorld.secondViewEnabled = enabled;
    }
    
    public final void setMode(final int mode) {
        this.camera.mode = mode;
        this.secondCamera.mode = mode;
    }

    /**
     * Static accessors through which the anonymous thread classes in run() reach the instance's
     * running flag, its pipeline and the reader lock.
     */
    public static final boolean isRunning(final GameWorld gameWorld) {
        return gameWorld.running;
    }
    
    public static final HttpPipeline getPipeline(final GameWorld gameWorld) {
        return gameWorld.pipeline;
    }
    
    public static final Object getReaderLock() {
        return GameWorld.readerLock;
    }
}
