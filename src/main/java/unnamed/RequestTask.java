package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

// Queued server request. Compatible queued requests are batched into the same exchange,
// and the parsed responses are applied to the application state when the task finishes.
public final class RequestTask extends Task {
    public RequestTask(int type, Object payload, int priority) {
        super(priority);
        this.type = type;
        this.payload = payload;
    }

    public RequestTask(int type, Object payload, int priority, String tag) {
        super(priority);
        this.type = type;
        this.payload = payload;
        this.tag = tag;
    }

    public final void addChild(RequestTask child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    public final void execute() throws Exception {
        // Writes this request plus any mergeable queued requests, reads the responses,
        // and requeues everything if the exchange asks for a retry.
        ServerConnector resources = Settings.getInstance().connector;
        HttpRequest session = null;
        try {
            // Type 7 opens the session differently from every other type and never takes batched
            // requests.
            session = resources.createSession(type != 7);
            Thread.sleep(0L);
            RequestWriter writer = session.getWriter();
            // The auth header is written before any request body; type 7 asks for the activation
            // form of it.
            writer.writeAuthHeader(type == 7);
            // The primary request reuses the session's transaction id as its id, while batched
            // children get fresh ids from nextId below.
            this.transactionId = session.requestId;
            writeRequest(writer);

            if (type != 7) {
                TaskQueue queue = settings.messageQueue;
                RequestTask nextBatch = null;
                
                // Drains every queued request that the queue deems mergeable with this one into
                // the same exchange, in queue order.
                do {
                    nextBatch = (RequestTask) queue.removeMatching(this);
                    if (nextBatch != null) {
                        // Children are recorded in write order so their responses can be read back
                        // in the same order.
                        addChild(nextBatch);
                        nextBatch.transactionId = resources.nextId();
                        nextBatch.writeRequest(writer);
                    }
                } while (nextBatch != null);
            }

            // Nothing may be written after endRequest; all batched bodies must already be in the
            // writer.
            writer.endRequest();
            Thread.sleep(0L);
            
            int headerResult = -1;
            if (session.hasParser()) {
                Thread.sleep(0L);
                ApiResponseParser reader = session.getParser();
                headerResult = reader.readHeader(type == 7);
                // Responses are parsed only when the header reports 0; otherwise no results are
                // read and outputs stay null.
                if (headerResult == 0) {
                    reader.readTransactionId();
                    readResult(reader);
                    
                    if (children != null && children.size() > 0) {
                        // Children answer in the order they were written, each optionally preceded
                        // by its own transaction id.
                        for (Enumeration childEnum = children.elements(); childEnum.hasMoreElements();) {
                            RequestTask childTask = (RequestTask) childEnum.nextElement();
                            reader.readOptionalTransactionId();
                            childTask.readResult(reader);
                        }
                    }
                }
            }
            
            Thread.sleep(0L);
            
            // A session asking for a retry means the exchange must be redone, so this request is
            // rebuilt with its original type, payload, priority and tag and queued again.
            if (session.shouldRetry()) {
                RequestTask requeueTask = new RequestTask(type, payload, id, tag);
                settings.messageQueue.enqueue(requeueTask);
                
                if (children != null && children.size() > 0) {
                    for (Enumeration resultEnum = children.elements(); resultEnum.hasMoreElements();) {
                        // Batched children are requeued as they are, keeping the ids already given
                        // to them.
                        settings.messageQueue.enqueue((RequestTask) resultEnum.nextElement());
                    }
                }
                
                // Dropping the children stops cleanup from running their completion handlers for
                // this attempt.
                children = null;
                cancelled = true;
            } else {
                // The error code is kept only when no requeue happened; cleanup treats 0 and 524288
                // as success.
                errorCode = session.errorCode;
                // With no results read, the batched children fail with the exchange.
                if (headerResult != 0 && children != null) {
                    for (Enumeration childEnum = children.elements(); childEnum.hasMoreElements();) {
                        ((RequestTask) childEnum.nextElement()).errorCode = errorCode;
                    }
                }
            }
        } catch (Throwable e) {
            // The session is closed on every failure path before the throwable is rethrown.
            if (session != null) {
                session.release();
            }
            throw e;
        }
        
        if (session != null) {
            session.release();
        }
    }

    /**
     * Writes the request body for this type using the id held in transactionId; unknown types write
     * nothing.
     */
    public final void writeRequest(RequestWriter writer) throws IOException {
        switch (type) {
            case 2:
                writer.writeTopRegion((String) payload, transactionId);
                break;
            case 3:
                writer.writeFavoritesRequest((RecordList) payload, transactionId);
                break;
            case 4:
                writer.writeUserCapabilities(transactionId);
                break;
            case 5:
                writer.writeUserRequest((PendingRequest) payload, transactionId);
                break;
            case 6:
                writer.writeTrackAdd((StoredRecord[]) payload, transactionId);
                break;
            case 7:
                writer.writeActivation(settings.connector.authCrc, settings.connector.authData, transactionId);
                break;
            case 8:
                writer.writeSearchDescription((ItemTable) payload, transactionId);
                break;
            case 11:
                writer.writeFavoritesCrc((String) payload, transactionId);
                break;
            case 12:
                writer.writeRouteBody((Route) payload, transactionId);
                break;
        }
    }

    /**
     * Must consume exactly the bytes its type wrote a request for, or every later child in the
     * batch reads out of step.
     */
    public final void readResult(ApiResponseParser reader) throws IOException, ProtocolException {
        // Response parser chosen by request type
        switch (type) {
            case 2:
                output = reader.readTopRegions();
                break;
            case 3:
                output = reader.parseCrcResult((RecordList) payload);
                break;
            case 4:
                output = reader.readUserCaps();
                break;
            case 5:
                reader.skipResult();
                break;
            case 6:
                reader.skipTransaction();
                break;
            case 7:
                // A record store failure while storing the login is ignored, so the rest of the
                // batch can still be parsed.
                try {
                    reader.parseLogin();
                } catch (RecordStoreException e) {}
                break;
            case 8:
                output = reader.readSearchHeadings();
                break;
            case 11:
                output = reader.getCrcMatch();
                break;
            case 12:
                // The route is filled in place and handed on as the output.
                reader.parseRoute((Route) payload);
                output = payload;
                break;
        }
    }

    public final void cleanup() {
        // Completion handler chosen by request type; batched children finish with this task's state
        if (children != null && children.size() > 0) {
            for (Enumeration childEnum = children.elements(); childEnum.hasMoreElements();) {
                RequestTask childTask = (RequestTask) childEnum.nextElement();
                childTask.error = this.error;
                childTask.cancelled = this.cancelled || childTask.cancelled;
                childTask.cleanup();
            }
        }
        
        children = null;
        
        // The record list is told of its transaction id even when the task was requeued or failed.
        if (this.type == 3) {
            ((RecordList) this.payload).onComplete(this.transactionId);
        }
        
        if (this.cancelled) return;
        
        // A task that failed with an exception ends here; for type 7 the base URL is cleared.
        if (this.error != null) {
            if (this.type == 7) {
                Settings.getInstance().connector.setBaseUrl(null);
            }
            return;
        }
        
        if (this.errorCode == 0 || this.errorCode == 524288) {
            int reloadPage = -1;
            switch (this.type) {
                case 2:
                    if (this.output != null) {
                        Object[] result = (Object[]) this.output;
                        userDataStore.saveTopRegions((NamedItem[]) result[0], (String) result[1]);
                        // Each successful handler picks a page for the map layer to reload after
                        // the switch; -1 means none.
                        reloadPage = 8;
                    }
                    break;
                case 3:
                    if (this.output != null) {
                        settings.setAccountName((String) this.output);
                        reloadPage = 1;
                    }
                    break;
                case 4:
                    if (this.output != null) {
                        // The first capabilities reply installs the status and retries the map
                        // connection; later replies merge into it.
                        if (settings.userRights == null) {
                            settings.setUserRights((PendingRequest) this.output);
                            settings.screenController.retryConnect();
                        } else {
                            settings.userRights.merge((PendingRequest) this.output);
                        }
                        reloadPage = 4;
                        userDataStore.saveUserRights(settings.userRights);
                    }
                    break;
                case 5:
                    PendingRequest requestEntity = settings.userRights;
                    PendingRequest userRequest = (PendingRequest) this.payload;
                    
                    if (requestEntity != null) {
                        requestEntity.merge(userRequest);
                        // When the merged request holds a pin, a fresh capabilities request is
                        // queued instead of reloading a page.
                        if (requestEntity.hasPin()) {
                            settings.messageQueue.enqueue(new RequestTask(4, null, 10, settings.platform.getString((short) 294)));
                        } else {
                            reloadPage = 4;
                        }
                    }
                    break;
                case 6:
                    SamplingTask.getInstance().drainPending();
                    break;
                case 7:
                    // A successful activation goes straight on to request the top regions for the
                    // current route label.
                    settings.messageQueue.enqueue(new RequestTask(2, settings.routeLabel, 10, settings.platform.getString((short) 294)));
                    break;
                case 8:
                    if (this.output != null) {
                        settings.searchDescriptor = (ItemTable) this.output;
                        userDataStore.saveSearchDescriptor();
                    }
                    break;
                case 11:
                    // Without a CRC answer nothing is done, and no page is reloaded.
                    if (this.output == null) return;
                    if (!((Boolean) this.output).booleanValue()) {
                        settings.sendDeviceInfo();
                    }
                    break;
                case 12:
                    settings.messageQueue.enqueue(new QueuedMessage(3, this.id, this.tag, this.output));
                    break;
            }
            
            ScreenController screenController = settings.screenController;
            if (screenController != null && reloadPage >= 0) {
                screenController.retryPage(reloadPage);
            }
            
        } else if (this.type == 7) {
            Settings.getInstance().connector.setBaseUrl(null);
        }
    }

    /**
     * Equality is by type alone, so any two requests of the same type count as equal, whatever
     * their payload.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof RequestTask) {
            return type == ((RequestTask) obj).type;
        }
        return false;
    }

    public final boolean conflictsWith(Task other) {
        // Type 7 never merges; otherwise any other request task that is not type 7 may be batched
        if (type == 7) return false;
        
        if (other instanceof RequestTask) {
            return ((RequestTask) other).type != 7;
        }
        
        return false;
    }
    public final int type;

    private Vector children;
    private int transactionId;
    private Object payload;
    private Object output;
    private int errorCode;
    public static final Settings settings = Settings.getInstance();
    public static final UserDataStore userDataStore = UserDataStore.getInstance();
}
