package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Pre-fetches map tiles along a route and hands the downloaded tiles to the cache.
 */
public final class TileMapLoader implements Runnable {

  private Filter config;
  private GameWorld source;
  private PersistentCache cache;
  private Camera routeCamera;
  private Camera displayCamera;
  private HttpPipeline downloader;
  private Settings settings;
  private Requester requester;
  private Route route;
  private IntPair routeId;
  /**
   * Static together with cancelRequested and lock, so every instance shares one cursor and one
   * cancel state.
   */
  private static PathCursor tileIterator;
  private Hashtable pending;
  private boolean cacheable = true;
  private boolean stopAtLimit = false;
  public boolean finished = false;
  private boolean online = false;
  private static boolean cancelRequested = false;
  private boolean needsRestart = false;
  private long startTime = 0L;
  private static Object lock = new Object();
  private int checkedCount;
  private int queuedCount;
  private int[] lastY0;
  private int[] lastX0;
  private int[] lastY1;
  private int[] lastX1;
  private int[] lastLevel;
  private int[] lastDepth;
  private int startX = 0;
  private int startY = 0;
  private int pointX = 0;
  private int pointY = 0;
  private int prefetchedDistance = 0;
  private int frameCount = 0;

  /**
  * Creates the preloader for the given map loader and display camera.
  * 
  * @param dataLoader GameWorld instance providing the map data.        
  * @param displayCamera Camera instance representing the current view.        
  */        
  public TileMapLoader(GameWorld dataLoader, Camera displayCamera) {
    source = dataLoader;
    this.displayCamera = displayCamera;
    settings = Settings.getInstance();
  }

 /**
  * Initializes the preloader state.
  * Configures the map data, storage cache, network pipeline, and processing containers.
  * Registers this instance with the pipeline and the map loader and clears the pending tiles.         
  */        
  public final void initialize() {
    config = source.getMapData();
    cache = source.cache;
    downloader = source.pipeline;
    requester = source.requester;
    // Off-screen camera used only to compute the bounds seen at each route point; it is separate
    // from the display camera.
    routeCamera = new Camera(5.0F, new int[] { -663423087, -155086252 }, 1.5707964F);
    routeCamera.setPitchMode(true);
    pending = new Hashtable();
    lastX0 = new int[config.layerCount];
    lastY0 = new int[config.layerCount];
    lastX1 = new int[config.layerCount];
    lastY1 = new int[config.layerCount];
    lastLevel = new int[config.layerCount];
    lastDepth = new int[config.layerCount];
    pending.clear();
    downloader.listener = this;
    source.prefetcher = this;
    downloader.setRunning(true);
    stopAtLimit = false;
    finished = false;
    prefetchedDistance = 0;
    // With no connection startTime stays 0 until setOnline sets it.
    if (online)
      startTime = System.currentTimeMillis();
    else
      startTime = 0L;
    queuedCount = 0;
    checkedCount = 0;
  }

 /**
  * Releases allocated resources to facilitate garbage collection.
  * Purges state arrays, clears the tile iteration context, and nullifies object references.
  */        
  public final void release() {
    lastX0 = null;
    lastY0 = null;
    lastX1 = null;
    lastY1 = null;
    lastLevel = null;
    lastDepth = null;
    tileIterator = null;
    routeCamera = null;
    pending = null;
  }

 /**
  * Transitions the preloader to a new route context.
  * Cancels active prefetching, waits for thread synchronization, and initializes state for the provided route.
  * @param newRoute The Route instance defining the target area for background prefetching.
  */        
  public final void setRoute(Route newRoute) {
    cancelLoad();
    synchronized (lock) {
      try {
        lock.notifyAll();
      } catch (Exception e) {
      }
    }
    // Polls until the running loader thread clears the shared flag in run or onTilesLoaded; if
    // none is running after a cancel, this never returns.
    while (cancelRequested) {
      try {
        Thread.sleep(1000L);
      } catch (Exception e) {
      }
    }
    if (newRoute != null) {
      this.route = newRoute;
      initialize();
      loadMapData();
      Thread thread = new Thread(this);
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
    } else {
      release();
    }
  }

 /**
  * Loads route-specific data required for tile coordinate traversal.
  * Initializes the PathCursor iterator for the active route and stores its start position.
  */        
        private void loadMapData() {
          // An exception from the cursor leaves it null or half set up, and loadTiles will then
          // fail on it.
          routeId = new IntPair(route.name);
          tileIterator = null;
          try {
            tileIterator = route.newCursor();
            startX = tileIterator.getX();
            startY = tileIterator.getY();
          } catch (Exception e) {
            return;
          }
        }

 /**
  * Modifies the connectivity state for the preloader.
  * Updates internal session timing and wakes background threads on status changes.
  * @param state Boolean indicating if active network connectivity is available.
  */        
        public final void setOnline(boolean state) {
          online = state;
          if (online) {
            startTime = System.currentTimeMillis();
            synchronized (lock) {
              lock.notifyAll();
            }
          }
        }

 /**
  * Primary execution loop for asynchronous map data prefetching.
  * Manages tile enumeration, cache resolution, and lifecycle termination states.
  */        
  public final void run() {
    System.currentTimeMillis();
    displayCamera.setNarrowRange();
    // First pass stops once more than 1500 new requests are queued; checkMove restarts a thread
    // later for the rest.
    loadTiles(true, 1500);
    if (!online) {
      synchronized (lock) {
        try {
          // Offline, waits until setOnline(true) or setRoute notifies the lock.
          lock.wait();
        } catch (Exception e) {
          System.out.println(new StringBuffer().append("TileMapLoader.run(): e= ").append(e).toString());
        }
      }
    }
    startTime = System.currentTimeMillis();
    // Gives the downloader up to 60 seconds, polling each second, before stopping it.
    while (System.currentTimeMillis() - startTime < 60000L && !cancelRequested) {
      try {
        Thread.sleep(1000L);
      } catch (Exception e) {
      }
    }
    downloader.setRunning(false);
    while (downloader.isConnected() && !cancelRequested) {
      try {
        Thread.sleep(1000L);
      } catch (Exception e) {
      }
    }
    if ((online) && (!cancelRequested)) {
      System.currentTimeMillis();
      finished = true;
      downloader.resetState();
      saveRemaining();
    } else {
      // A cancel or lost connection drops state and clears cancelRequested, so a waiting setRoute
      // can go on.
      release();
      downloader.setRunning(true);
      cancelRequested = false;
    }
  }

 /**
  * Hands the pending prefetch requests to the downloader.
  * Retries every 5 seconds, reconnecting in between, until the batch is accepted.
  */        
  private void saveRemaining() {
    // Retries every 5 seconds with a reconnect between, until the downloader takes the batch of up
    // to 150; offline, this loops.
    while (!downloader.sendBatch(pending, 150)) {
      synchronized (lock) {
        try {
          lock.wait(5000L);
        } catch (Exception e) {
          System.out.println(new StringBuffer().append("TileMapDownloader.run: e= ").append(e).toString());
        }
      }
      downloader.enabled = true;
      downloader.connect(false);
      downloader.enabled = false;
    }
  }

 /**
  * Evaluates the viewpoint position to trigger further prefetching.
  * Every few calls, restarts background processing once the position is farther from the route start than the last prefetched point.
  * @param lon Current viewpoint longitude.
  * @param lat Current viewpoint latitude.
  */        
  public final void checkMove(int lon, int lat) {
    if (settings.currentState == null)
      needsRestart = false;
    // Checked only every 11th call or so, to keep distance math off most frames.
    if ((needsRestart) && (frameCount > 10)) {
      frameCount = 0;
      if ((int) UnitFormatter.approxDistanceDegrees(startX, startY, lon, lat) > prefetchedDistance) {
        needsRestart = false;
        Thread thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
      }
    }
    frameCount += 1;
  }

 /**
  * Enumerates raster tile requirements based on camera viewpoint and resolves against local cache.
  * Identifies missing tiles for the current focus level and generates corresponding asynchronous download requests.
  * @param stopAtLimit Whether to stop once more than limit tiles are queued.
  * @param limit Number of queued tiles after which enumeration stops.
  */        
  private void loadTiles(boolean stopAtLimit, int limit) {
    this.stopAtLimit = stopAtLimit;
    System.currentTimeMillis();
    int[] tileCoords = new int[4];
    byte[] keyBytes = new byte[64];
    BitBuffer bitBuffer = new BitBuffer(keyBytes);
    int z = 0;
    int y = 0;
    int x;
    while ((tileIterator.hasNext()) && (!cancelRequested)) {
      pointX = tileIterator.getX();
      pointY = tileIterator.getY();
      int zoomLevel = sizeForDistance(tileIterator.stepMeters);
      float heading = (float) tileIterator.heading;
      // Heading turned a quarter turn and kept non-negative; for example -2.0 becomes about 3.85
      // rather than -0.43.
      if ((heading += 1.5707964F) < 0.0F)
        heading += 6.2831855F;
      routeCamera.setPosition(pointY, pointX);
      routeCamera.setHeading(heading);
      routeCamera.setZoom(zoomLevel);
      y = 0;
      // Horizon and zoom are set before rebuild so computeBounds uses them.
      routeCamera.horizon = 105;
      routeCamera.rebuild();
      int currentMapZoom = (int) routeCamera.savedZoom;
      int[] bounds = routeCamera.computeBounds();
      for (int i = 0; i < config.layerCount; i++) {
        int tileType = config.layerIdAt(i);
        if ((config.cachePolicy(tileType) <= 0) && (config.isVisible(tileType))) {
          int level = config.tileIndexAt(i, currentMapZoom);
          config.fillBounds(bounds, tileType, level, tileCoords);
          int depth = config.tileCountAt(currentMapZoom, level, tileType);
          int previousDepth = lastDepth[i];
          // Skips a layer whose tile range, level and depth match the last route point, which is
          // common on straight segments.
          if (!isSameTile(tileCoords[0], tileCoords[1], tileCoords[2], tileCoords[3], level, depth, i)) {
            for (x = tileCoords[0]; x <= tileCoords[1]; x++) {
              for (int y2 = tileCoords[2]; y2 <= tileCoords[3]; y2++) {
                boolean needsFirstStage = true;
                boolean needsSecondStage = true;
                for (int j = 0; j < depth; j++) {
                  Profile tileRequest;
                  String firstStageKey;
                  String secondStageKey;
                  if (needsFirstStage) {
                    (tileRequest = new Profile()).init(config.styleId, cacheable, tileType, 1, j, 1, x, y2, level, routeId);
                    bitBuffer.reset();
                    firstStageKey = tileRequest.toKey(bitBuffer);
                    // Queued only if not already pending, cached or queued in the requester;
                    // checkedCount counts every key checked.
                    if ((!pending.containsKey(firstStageKey)) && (!cache.contains(firstStageKey)) && (!requester.isQueued(tileRequest))) {
                      pending.put(firstStageKey, tileRequest);
                      queuedCount += 1;
                      checkedCount += 1;
                    } else {
                      checkedCount += 1;
                      // Once a key exists at an unchanged depth, deeper entries for this tile are
                      // skipped.
                      if (depth == previousDepth)
                        needsFirstStage = false;
                    }
                  }
                  if ((tileType == 0) && (needsSecondStage)) {
                    (tileRequest = new Profile()).init(config.styleId, cacheable, tileType, 0, j, source.language, x, y2, level, routeId);
                    bitBuffer.reset();
                    secondStageKey = tileRequest.toKey(bitBuffer);
                    if ((!pending.containsKey(secondStageKey)) && (!cache.contains(secondStageKey)) && (!requester.isQueued(tileRequest))) {
                      pending.put(secondStageKey, tileRequest);
                      queuedCount += 1;
                      checkedCount += 1;
                    } else {
                      checkedCount += 1;
                      if (depth == previousDepth)
                        needsSecondStage = false;
                    }
                  }
                }
              }
            }
          }
        }
      }
      try {
        tileIterator.advance(false);
      } catch (Exception e) {
        break;
      }
      if ((stopAtLimit) && (queuedCount > limit)) {
        prefetchedDistance = (int) UnitFormatter.approxDistanceDegrees(startX, startY, pointX, pointY);
        // For example 100250 becomes 250; values above 200000 stay above 100000.
        if (prefetchedDistance > 100000)
          prefetchedDistance -= 100000;
        break;
      }
    }
  }

 /**
  * Performs tile coordinate comparison to prevent redundant cache look-ups.
  * Evaluates current tile bounds against the values stored for the layer on the previous call, then stores the new ones.
  * @param currentMinX Calculated starting tile X index.
  * @param currentMaxX Calculated ending tile X index.
  * @param currentMinY Calculated starting tile Y index.
  * @param currentMaxY Calculated ending tile Y index.
  * @param currentLevel Tile zoom level.
  * @param currentDepth Look-ahead depth parameter.
  * @param layer Layer index.
  * @return True if the tile parameters match the previous evaluation.
  */        
  private boolean isSameTile(int currentMinX, int currentMaxX, int currentMinY, int currentMaxY, int currentLevel, int currentDepth, int layer) {
    // Also records the new bounds, so the next call compares against these.
    if ((currentMinX == lastX0[layer]) && (currentMinY == lastY0[layer]) && (currentMaxX == lastX1[layer]) && (currentMaxY == lastY1[layer]) && (currentLevel == lastLevel[layer]) && (currentDepth == lastDepth[layer]))
      return true;
    lastX0[layer] = currentMinX;
    lastY0[layer] = currentMinY;
    lastX1[layer] = currentMaxX;
    lastY1[layer] = currentMaxY;
    lastLevel[layer] = currentLevel;
    lastDepth[layer] = currentDepth;
    return false;
  }

 /**
  * Maps a distance value from the path cursor to a discrete camera zoom.
  * @param distance Distance value reported by the path cursor.
  * @return Target camera zoom.
  */        
  private int sizeForDistance(int distance) {
    int zoomLevel;
    // Larger cursor distance gives a larger camera zoom, from 2 below 30 up to 40 from 95.
    if (distance < 30) {
      zoomLevel = 2;
    } else if (distance < 55) {
      zoomLevel = 4;
    } else if (distance < 75) {
      zoomLevel = 10;
    } else if (distance < 95) {
      zoomLevel = 20;
    } else {
      zoomLevel = 40;
    }
    return zoomLevel;
  }

 /**
  * Processes asynchronous prefetch completion events.
  * Clears requests from the pending container, commits tile data to storage, and re-evaluates queue states.
  * @param completedData A Vector containing byte-array and Profile pairs for finalized fetch operations.
  */        
  public final void onTilesLoaded(Vector completedData) {
    System.currentTimeMillis();
    // Writes under the cache monitor so other cache users don't interleave.
    synchronized (cache) {
      for (int i = 0; i < completedData.size(); i++) {
        Object[] pair;
        byte[] responseBytes = (byte[]) (pair = (Object[]) completedData.elementAt(i))[0];
        Profile tileRequest;
        String requestId;
        pending.remove(requestId = (tileRequest = (Profile) pair[1]).getKey());
        // Only layers with cache policy 0 are stored; policies below 0 are fetched but not kept.
        if (config.cachePolicy(tileRequest.layerId) == 0)
          if (!cache.store(tileRequest.getKey(), responseBytes, 0))
            System.out.println("Did not manage to write to cache");
      }
    }
    System.gc();
    // With no current state the loader treats the route as cancelled.
    if (settings.currentState == null)
      cancelRequested = true;
    if ((pending.size() > 0) && (!cancelRequested)) {
      downloader.resetState();
      saveRemaining();
    } else if ((tileIterator.hasNext()) && (!cancelRequested)) {
      finished = false;
      needsRestart = true;
      downloader.resetState();
      downloader.setRunning(true);
      queuedCount = 0;
      checkedCount = 0;
    } else {
      finished = false;
      cancelRequested = false;
      needsRestart = false;
      downloader.resetState();
      downloader.setRunning(true);
      release();
    }
    displayCamera.dirty = true;
  }

 /**
  * Signals the termination of the ongoing preloading sequence.
  * Sets the global cancellation flag when a route is loaded and no restart is pending, and clears the restart flag.
  */        
  public final void cancelLoad() {
    // A pending restart has no thread running, so there is nothing to cancel and setRoute won't
    // wait.
    if ((tileIterator != null) && (!needsRestart))
      cancelRequested = true;
    needsRestart = false;
  }
}
