/*
 * Serves reads from one data store whose header is loaded from a URL, moving through numbered
 * states: 1 while the header loads, 2 when idle, 3 and 4 for a key search followed by a block
 * read, 6 for a block read found through the header's index, 5 for checking a found item against
 * the store, and 404 after an invalid header. Requests wait in readQueue and foundQueue. pump
 * starts at most one asynchronous step at a time, because processNext acts only in state 2 and
 * leaves it. The search and reader objects call back into onLookupResult and onDataReceived, which
 * return the state to 2 and pump again. Answers go to each request's EventRouter.
 */
package unnamed;

import java.util.Vector;

public final class Callback implements DataSource {
    private FileReader connection;
    private String url;
    private LevelLoader header;
    private DataSource owner;
    private BisectSearch keySearch;
    private DataWriter blockReader;
    private boolean finished;
    public int state = 0;
    private int runDepth;
    /**
     * Starts as an empty router and is replaced by each request processNext takes from readQueue.
     */
    private EventRouter currentRequest;
    /**
     * The found item being checked while in state 5.
     */
    private ItemPair pendingResult;
    /**
     * Holds EventRouters and is drained before foundQueue.
     */
    private Vector readQueue;
    /**
     * Holds (Profile, BitBuffer) pairs from onSearchResult that the header says may belong to this
     * store.
     */
    private Vector foundQueue;
    private int language;

    /**
     * Starts loading the header at once, so a new instance is in state 1 until the owner reports
     * ready or load runs.
     */
    public Callback(String url, DataSource owner, int language) {
        this.language = language;
        this.url = url;
        this.owner = owner;
        this.header = new LevelLoader();
        this.currentRequest = new EventRouter(null, null, true, null);
        this.pendingResult = new ItemPair(null, null);
        this.keySearch = null;
        this.blockReader = null;
        this.runDepth = 0;
        this.finished = false;
        this.readQueue = new Vector();
        this.foundQueue = new Vector();
        this.startSession();
    }

    /**
     * Returns false after a header error or while the header is unloaded, and otherwise the
     * header's match. State 1 is first promoted to 2 once the owner reports ready.
     */
    public final boolean isAvailable(Profile entity) {
        if (this.state == 1 && this.owner.isReady()) {
            this.state = 2;
        }

        if (this.state == 404) {
            System.out.println("permanent error");
            return false;
        }

        if (this.state == 0 || this.state == 1) {
            System.out.println(new StringBuffer().append("m_state= ").append(this.state).toString());
            return false;
        }

        return this.header.matches(entity);
    }

    /**
     * Queues a read and returns whether it was accepted. The header match is only checked outside
     * states 0 and 1, so while the header loads any entity is accepted. Duplicates are found by
     * Vector.indexOf, and so through EventRouter.equals; they are not queued twice but still
     * return true. In state 1 the request waits unpumped until load runs.
     */
    public final boolean queueRead(Profile entity, Requester requester, boolean urgent, Marker tileEntry) {
        if (this.state == 1 && this.owner.isReady()) {
            this.state = 2;
        }

        if (this.state == 404) {
            System.out.println("permanent error");
            return false;
        }

        if (this.state != 0 && this.state != 1 && !this.header.matches(entity)) {
            return false;
        }

        EventRouter request = new EventRouter(entity, requester, true, tileEntry);

        // Check if already in queue
        if (this.readQueue.indexOf(request) == -1) {
            this.readQueue.addElement(request);
        } else {
            System.out.println("already in read queue");
        }

        // In state 0 the session is started and false is returned, though the request stays
        // queued.
        if (this.state == 0) {
            this.startSession();
            return false;
        } else if (this.state != 1) {
            this.pump();
        }

        return true;
    }

    /**
     * Queues a result for checking only if the header is loaded, the key has no index entry and
     * header.isSymbol accepts it; indexed keys are only logged. Null input or a header error ends
     * the call without pumping. Every other path pumps, so queued reads also progress.
     */
    public final void onSearchResult(Profile entity, BitBuffer input) {
        if (input == null) {
            return;
        }

        if (this.state == 404) {
            return;
        }

        if (this.state != 0 && this.state != 1) {
            int idx = -1;

            if (FieldDescriptor.isReference(entity.getKey())) {
                idx = this.findInIndex(entity);
            }

            if (idx >= 0) {
                System.out.println("[SFDBR]: IT IS DEFINITELY MINE (1) !!!!");
            } else if (this.header.isSymbol(entity)) {
                System.out.println(new StringBuffer().append("[SFDBR]: Could be mine ").append(entity).toString());
                this.foundQueue.addElement(new ItemPair(entity, input));
            } else {
                System.out.println(new StringBuffer().append("[SFDBR]: Definitely not mine : ").append(entity.getKey()).toString());
            }
        }

        this.pump();
    }

    private void startSession() {
        this.state = 1;
        this.header.load(this.url, this.owner);
    }

    public final boolean isReady() {
        return this.finished;
    }

    /**
     * Callback from keySearch. In state 3, Integer.MAX_VALUE means the key is absent: the request
     * gets a null dispatch and the queue moves on. Any other value is the block position handed to
     * blockReader.readAt, whose data arrives in onDataReceived in state 4.
     */
    public final void onLookupResult(BisectSearch search, int result) {
        if (this.state == 3) {
            if (result == Integer.MAX_VALUE) {
                System.out.println("Not found");
                this.state = 2;
                this.currentRequest.dispatch(null, this);
                this.pump();
                return;
            }

            this.state = 4;
            this.blockReader.readAt(result);
        } else if (this.state == 5) {
            if (result == Integer.MAX_VALUE) {
                System.out.println("[SFDBR]: Released map not found in my cache");
                // A result this store does not hold is not its own, and is dropped below.
            } else {
                System.out.println("[SFDBR]: IT IS MINE");
                this.pendingResult.second = null;
            }

            this.pendingResult.second = null;
            this.state = 2;
            this.pump();
        }
    }

    /**
     * The connection is kept even on an invalid header; keySearch and blockReader exist only after a
     * valid one, so states 3 to 6 are never entered without them.
     */
    public final void load(LevelLoader level, FileReader connection) {
        if (!level.isValid()) {
            System.out.println("Header invalid");
            this.connection = connection;
            this.state = 404;
        } else {
            this.connection = connection;
            this.state = 2;
            this.keySearch = new BisectSearch(this.header, this.connection, this);
            this.blockReader = new DataWriter(this.header, this.connection, this);
        }

        // Reads queued while the header loaded start from here.
        if (this.state != 404) {
            this.pump();
        }
    }

    // Guards against re-entrant processing while the queues are drained.
    private void pump() {
        // A pump reached from a callback during draining returns here; the outer loop's next
        // processNext call sees any newly queued work.
        if (this.runDepth == 1) {
            return;
        }

        this.runDepth++;

        while (this.processNext()) {
        }

        this.runDepth--;
    }

    /**
     * Reads go before found items. A reference key with an index entry goes straight to a block
     * read (state 6); other keys need a key search first (state 3). Returning true makes pump call
     * again, but that call returns false because the state has left 2. For example, with two reads
     * queued the first starts, and the second waits until the first's callback pumps.
     */
    private boolean processNext() {
        if (this.state != 2) {
            return false;
        }

        if (!this.readQueue.isEmpty()) {
            this.currentRequest = (EventRouter) this.readQueue.firstElement();
            this.readQueue.removeElementAt(0);

            int idx = -1;

            if (FieldDescriptor.isReference(this.currentRequest.target.getKey())) {
                System.currentTimeMillis();
                idx = this.findInIndex(this.currentRequest.target);
            }

            if (idx >= 0) {
                this.state = 6;
                this.blockReader.requestRead(idx);
            } else {
                this.state = 3;
                System.currentTimeMillis();
                this.keySearch.search(this.currentRequest.target.getKey());
            }
        } else if (!this.foundQueue.isEmpty()) {
            this.pendingResult = (ItemPair) this.foundQueue.firstElement();
            this.foundQueue.removeElementAt(0);
            this.state = 5;
            this.keySearch.search(this.pendingResult.first.getKey());
        }

        if (this.readQueue.isEmpty() && this.foundQueue.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * A negative result means the header's index has no entry, as callers test idx >= 0.
     */
    private int findInIndex(Profile entity) {
        return this.header.indexOf(entity);
    }

    public final void onDataReceived(BitBuffer input) {
        // Data that arrives outside states 4 and 6 is logged and dropped.
        if (this.state != 4 && this.state != 6) {
            System.out.println("invalid state");
            return;
        }

        int prevState = this.state;
        // The state returns to idle before dispatching, so a queueRead made inside the dispatch
        // can start its request through pump.
        this.state = 2;

        if (prevState == 4) {
            this.currentRequest.dispatch(input, this);
        } else if (prevState == 6) {
            this.deliverData(input);
        }

        this.pump();
    }

    /**
     * Splits a block read through the index into chunks. Each chunk is dispatched to the current
     * request as its own Profile, and any queued read for the same key is removed because the
     * block already answered it. If no chunk's id equals the requested layerId, the requested
     * entity gets a null dispatch so it still receives an answer.
     */
    private void deliverData(BitBuffer input) {
        Profile entity = this.currentRequest.target;
        int type = entity.layerId;
        boolean found = false;

        ChunkReader chunks = new ChunkReader(input, entity, this.header);

        while (chunks.hasMore) {
            Object[] result;

            synchronized (chunks) {
                if (type == chunks.id) {
                    found = true;
                }

                int isFinal = chunks.skipFlag ? 0 : 1;

                result = new Object[2];
                result[0] = new Profile();
                ((Profile) result[0]).init(9, chunks.cacheable, chunks.id,
                        isFinal, chunks.shift, this.language, chunks.tileX,
                        chunks.tileY, chunks.level, null);

                // Bit shift of flags tells whether this chunk carries data; for example, flags 5
                // and shift 2 give (5 >> 2) & 1 = 1.
                boolean hasData = ((chunks.flags >> chunks.shift) & 1) == 1;

                if (hasData) {
                    int len;
                    // Data is a 32-bit length followed by that many bytes; a zero length yields
                    // null.
                    if ((len = (int) chunks.buffer.readUInt32()) > 0) {
                        result[1] = new BitBuffer(chunks.buffer.readBytes(len));
                    } else {
                        result[1] = null;
                        System.out.println(new StringBuffer().append("empty buffer for ").append(((Profile) result[0]).getKey()).toString());
                    }

                    // In this header mode a string follows the data; it is read only to move the
                    // buffer to the next chunk.
                    if (this.header.isMode()) {
                        chunks.buffer.readString();
                    }
                } else {
                    result[1] = null;
                }

                chunks.hasMore = chunks.advance();
            }

            BitBuffer chunk = (BitBuffer) result[1];
            Profile entry = (Profile) result[0];

            this.currentRequest.dispatchTo(entry, chunk, this);
            this.removeFromQueue((Profile) result[0]);
        }

        if (!found) {
            this.currentRequest.dispatchTo(entity, null, this);
        }
    }

    /**
     * Removes only the first queued read whose key equals the entity's key, because the loop stops
     * after one removal.
     */
    public final void removeFromQueue(Profile entity) {
        for (int i = 0; i < this.readQueue.size(); ++i) {
            EventRouter request = (EventRouter) this.readQueue.elementAt(i);

            if (request.target.getKey().equals(entity.getKey())) {
                this.readQueue.removeElementAt(i);
                break;
            }
        }
    }
}
