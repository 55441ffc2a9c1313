/*
 * Finds the bytes for map tiles, files and map index data from several sources: an in-memory
 * primary store, the Callback readers, a secondary memory store, the persistent cache, and lastly
 * a network session on the HttpPipeline. Found bytes go to the host's request queue as an
 * Object[3] of bytes, Profile and TileKey, followed by GameWorld.notifyWriter. Readers report back
 * through onReadComplete, which also fills the primary store.
 */
package unnamed;

import java.util.Vector;

public final class Requester {
    private PersistentCache cache;
    private HttpPipeline dispatcher;
    private GameWorld host;
    private MemoryCache primaryStore;
    private MemoryCache secondaryStore;
    private boolean cacheable;
    private Vector readers;
    private RequestQueue2 outbox;
    /**
     * These four names are empty until requestMap or requestData records the last map and index
     * keys requested.
     */
    public static String baseMapName = "";
    public static String baseCrcName = "";
    public static String altMapName = "";
    public static String altCrcName = "";
    /**
     * Time of the last resend in checkTimeout.
     */
    private long lastRunTime;

    public Requester(GameWorld host, PersistentCache cache, HttpPipeline dispatcher,
                     MemoryCache primaryStore, Vector readers,
                     MemoryCache secondaryStore) {
        this.cacheable = true;
        this.cache = cache;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.dispatcher = dispatcher;
        this.host = host;
        this.readers = readers;
        this.lastRunTime = System.currentTimeMillis();
        this.outbox = host.requestQueue;
    }

    /**
     * Mode 1 entries need the host's mapName as a route id. Without one, the level's requested or
     * pending mark is cleared and nothing is read.
     */
    public final void load(Marker tileEntry, int level, boolean fullLoad, boolean skipCache) {
        IntPair routeId = null;

        int mode = tileEntry.mode;
        int[] sizes = tileEntry.sizes;
        int limit = tileEntry.limit;

        int fullLoadFlag = fullLoad ? 1 : 0;
        Profile entity = new Profile();

        if (mode == 1 && this.host.mapName != null) {
            routeId = new IntPair(this.host.mapName);
        } else {
            if (mode == 1) {
                if (fullLoad) {
                    tileEntry.host.clearRequested(level);
                    return;
                }

                tileEntry.host.clearPending(level);
                return;
            }
        }

        // If the host has the entry's level switched off, the read is abandoned.
        if (!this.host.isLevelEnabled(this.host.getMapData().layerIndexOf(mode))) {
            return;
        }

        // A full load builds its Profile with language 1; other loads use the host's language.
        if (fullLoad) {
            entity.init(this.host.getMapData().styleId,
                    this.cacheable, mode, fullLoadFlag, level, 1,
                    sizes[0], sizes[1], limit, routeId);
        } else {
            entity.init(this.host.getMapData().styleId,
                    this.cacheable, mode, fullLoadFlag, level, this.host.language,
                    sizes[0], sizes[1], limit, routeId);
        }

        boolean found = false;
        boolean handled = false;

        // Readers are asked only for full loads that do not skip the cache, only once the host is
        // ready, and never for layer 3.
        if (!this.primaryStore.contains(entity.getKey())) {
            if (!skipCache && this.host.ready && fullLoad && entity.layerId != 3) {
                for (int idx = 0; idx < this.readers.size(); ++idx) {
                    if (found = ((Callback) this.readers.elementAt(idx)).queueRead(entity, this, true, tileEntry)) {
                        // The reader that accepts is swapped to the front so the next load asks it
                        // first; for example, a hit at index 2 trades places with index 0.
                        if (idx != 0) {
                            Callback first = (Callback) this.readers.elementAt(0);
                            this.readers.setElementAt(this.readers.elementAt(idx), 0);
                            this.readers.setElementAt(first, idx);
                        }
                        break;
                    }
                }
            }
        } else {
            byte[] data;
            // A key the store reports but cannot return falls through to loadLocally, like a miss.
            if ((data = this.primaryStore.get(entity.getKey())) != null) {
                Object[] payload = new Object[3];
                payload[0] = data;
                payload[1] = entity;
                payload[2] = tileEntry.host;

                this.outbox.offer(payload);
                GameWorld.notifyWriter();
                handled = true;
            } else {
                handled = false;
            }
        }

        // Reached when no reader accepted and the primary store gave nothing.
        if (!found && !handled) {
            this.loadLocally(skipCache, entity, tileEntry.host);
        }
    }

    /**
     * True when the primary store holds the key or any reader's header matches. The secondary
     * store and the persistent cache are not checked.
     */
    public final boolean isQueued(Profile entity) {
        String key = entity.getKey();

        if (this.primaryStore.contains(key)) {
            return true;
        }

        for (int i = 0; i < this.readers.size(); ++i) {
            if (((Callback) this.readers.elementAt(i)).isAvailable(entity)) {
                return true;
            }
        }

        return false;
    }

    public final void requestFile(String url) {
        boolean found = false;

        // A reader that throws is logged and treated as not accepting, which leaves found false.
        try {
            for (int i = 0; i < this.readers.size(); ++i) {
                found = ((Callback) this.readers.elementAt(i)).queueRead(new Profile(url), this, true, null);
                if (found) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!found) {
            String key = url;
            byte[] data;

            // A persistent-cache hit is copied into the secondary store, so a later request finds
            // it in memory.
            if ((data = this.secondaryStore.get(key)) == null &&
                    (data = this.cache.get(key)) != null) {
                this.secondaryStore.store(key, data, 0);
            }

            if (data != null) {
                this.host.cacheImage(url, data);
            } else {
                // Without a connection the request is dropped silently.
                try {
                    Session2 session = new Session2(key);
                    this.dispatcher.enqueue(session);
                } catch (NoConnectionException ex) {
                }
            }
        }
    }

    /**
     * skipCache bypasses both stores and goes straight to the network, which is used only while
     * the dispatcher runs.
     */
    private void loadLocally(boolean skipCache, Profile entity, TileKey tileKey) {
        byte[] data = null;

        if (!skipCache) {
            data = this.secondaryStore.get(entity.getKey());
        }

        if (!skipCache && data == null) {
            if ((data = this.cache.get(entity.getKey())) != null) {
                this.secondaryStore.store(entity.getKey(), data, 0);
            }
        }

        if (data != null) {
            Object[] payload = new Object[3];
            payload[0] = data;
            payload[1] = entity;
            payload[2] = tileKey;

            this.outbox.offer(payload);
            GameWorld.notifyWriter();
        } else {
            if (this.dispatcher.running) {
                try {
                    Session2 session = new Session2(entity, tileKey);
                    this.dispatcher.enqueue(session);
                } catch (NoConnectionException ex) {
                }
            }
        }
    }

    /**
     * The stamp belongs to the cached copy. A stamp of -1 means there is no copy, so the map is
     * fetched. A stamp that differs from a known stored value drops the copy and fetches again; a
     * stored value of -1 counts as unknown. Otherwise the cached bytes are used. For example,
     * stamp 7 with stored 9 refetches, but with stored -1 it keeps the copy.
     */
    public final void requestMap(boolean primary) throws IOFailure {
        String name = "javasouthend";
        String url;
        int storedCrc;

        if (primary) {
            altMapName = url = Filter.buildKeyPlain(this.host.language, name, "");
            storedCrc = this.host.cachedCrcAlt;
        } else {
            baseMapName = url = Filter.buildKey(this.host.language, name, "", false);
            storedCrc = this.host.cachedCrc;
        }

        Profile entity = new Profile(url);
        int stamp = this.cache.getStampOf(url);

        try {
            if (stamp == -1) {
                Session2 session = new Session2(entity);
                this.dispatcher.enqueue(session);
                return;
            }

            if (stamp != storedCrc && storedCrc != -1) {
                this.cache.remove(entity.getKey());
                Session2 session = new Session2(entity);
                this.dispatcher.enqueue(session);
                GameWorld.notifyReader();
                return;
            }
        } catch (NoConnectionException ex) {
            // Without a connection, the fallback key is tried on the first reader. With no
            // readers, the method drops to the cache lookup below using that key.
            System.out.println("No connection and no cached TMFD!");
            String fallback = Filter.buildKey(this.host.language, name, "", true);
            entity = new Profile(fallback);
            // The result handler knows the map by this name, so it names the fallback key now.
            if (primary) {
                altMapName = fallback;
            } else {
                baseMapName = fallback;
            }

            if (this.readers.size() > 0) {
                ((Callback) this.readers.elementAt(0)).queueRead(entity, this, true, null);
                this.host.mapLoaded = true;
                return;
            }
        }

        byte[] data;
        if ((data = this.cache.get(entity.getKey())) != null) {
            Object[] payload = new Object[3];
            payload[0] = data;
            payload[1] = entity;
            payload[2] = null;

            this.outbox.offer(payload);
            GameWorld.notifyWriter();
        } else {
            // If the network cannot be reached and nothing is cached, the caller gets an
            // IOFailure.
            try {
                Session2 session = new Session2(entity);
                this.dispatcher.enqueue(session);
            } catch (NoConnectionException ex) {
                throw new IOFailure();
            }

            GameWorld.notifyReader();
        }
    }

    /**
     * Always fetches from the network and records the requested name; a missing connection reaches
     * the caller as NoConnectionException.
     */
    public final void requestData(boolean primary) throws NoConnectionException {
        String name = "javasouthend";
        String url;

        if (primary) {
            altCrcName = url = NameFormatter.formatLower(this.host.language, name, "");
        } else {
            baseCrcName = url = NameFormatter.formatTitle(this.host.language, name, "");
        }

        Session2 session = new Session2(url);
        this.dispatcher.enqueue(session);
        GameWorld.notifyReader();
    }

    /**
     * Handles a reader's answer. Non-empty floating-key data is also sent on for extraction. With
     * data, byte keys go only to the image cache. Other data is stored in the primary store and,
     * if host.tryResolve accepts the entity, also queued with a TileKey built from the entity.
     * Null data cancels the entity's index on the host when the tile entry's cursor is -1.
     */
    public final void onReadComplete(Profile entity, BitBuffer input,
                                     Callback callback, Marker tileEntry) {
        boolean queued = false;

        if (FieldDescriptor.isFloating(entity.getKey()) && input != null &&
                input.getLength() != 0) {
            Object[] payload = new Object[3];
            payload[0] = input.data;
            payload[1] = entity;
            payload[2] = null;

            this.outbox.offer(payload);
            GameWorld.notifyWriter();
            System.out.println("used TMFD from PRE-CACHE, sent on to extraction");
        }

        queued = this.host.tryResolve(entity);

        if (input != null) {
            if (FieldDescriptor.isByte(entity.getKey())) {
                String key = entity.getKey();
                this.host.cacheImage(key, input.data);
                return;
            }

            if (queued) {
                Object[] payload = new Object[3];
                payload[0] = input.data;
                payload[1] = entity;
                payload[2] = new TileKey(entity.tileX, entity.tileY, entity.layerId, entity.level);

                this.outbox.offer(payload);
                this.primaryStore.store(entity.getKey(), input.data, 0);
                GameWorld.notifyWriter();
                return;
            }

            this.primaryStore.store(entity.getKey(), input.data, 0);
            return;
        }

        if (tileEntry != null && tileEntry.cursor == -1) {
            tileEntry.host.cancel(entity.index);
        }
    }

    /**
     * Limits resends to one per 500 ms however often it is called. For example, calls 200 and 400
     * ms after the last resend do nothing, and a call at 600 ms resends.
     */
    public final void checkTimeout() {
        if (System.currentTimeMillis() - this.lastRunTime > 500L) {
            this.dispatcher.resendExpired();
            this.lastRunTime = System.currentTimeMillis();
        }
    }
}
