/*
 * Batches page keys into HTTP/1.1 POST requests on one persistent socket and matches the keyed
 * records in each response back to what asked for them. Sessions enter through enqueue, leave in
 * batches of up to ten through flushIfIdle and sendPending, and are answered by processResponse,
 * which caches payloads and offers them to a result queue; Profile batches go out through
 * sendBatch and are answered by deliverResults, which passes them to listener. The pending table,
 * shared by both paths, maps each key in flight to its Session2 or Profile. Each response is read
 * as headers through readResponseHeaders, then exactly Content-Length body bytes, so nothing else
 * may read input in between. connect applies a doubling retry delay and moves the port to 12211 on
 * a SecurityException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Sends pipelined HTTP/1.1 requests over a socket connection.
 */
public final class HttpPipeline
{
    public String               host;
    public OutputStream         out;
    public InputStream          input;
    
    public SocketConnection     connection;

    /**
     * Maps a page key to the Session2 sent by sendPending or the Profile sent by sendBatch; it is
     * also the lock for the reconnect and expiry walks.
     */
    private Hashtable           pending;
    /**
     * When false, waits end, enqueue throws and send retries give up; enabled false makes connect
     * refuse at once.
     */
    public  boolean             running          = true;

    public  boolean             enabled          = true;

    private RequestQueue2       queue;
    /**
     * Set by enqueue; together with lastFlushTime it decides in flushIfIdle and sendPending
     * whether a batch goes out.
     */
    private long                lastActivityTime = 0L;
    /**
     * Written only by sendBatch, after its request has been written.
     */
    private long                lastFlushTime    = 0L;
    private int                 immediateCount, deferredCount, receivedCount, unknownCount = 0;

    /**
     * Each failed connect doubles this and bars attempts until retryAfter; a success sets it to
     * 2000 ms and retryAfter to -1.
     */
    private long                retryDelay = 1000L;
    private long                retryAfter = 0L;
    private long                lastConnectTime;
    private boolean             connected;
    /**
     * Reused for every request's header text, so writeRequest resets it before printing.
     */
    private ExposedByteStream   requestBuffer;
    private boolean             closing;
    /**
     * Static, so every instance reads header lines into the same 1024-byte array; a longer line
     * ends in an index error that readLine turns into null.
     */
    private static byte[]       lineBuffer = new byte[1024];
    public         TileMapLoader listener;

    public HttpPipeline()
    {
        requestBuffer = new ExposedByteStream(256);
        queue = new RequestQueue2();
        pending = new Hashtable();
    }

    /**
     * Reads one header line and returns it without its last two bytes, "" for a two-byte line, or
     * null at end of stream or on any caught error. Two bytes are read first, then more until
     * either the byte before the last is CR or the last is LF; e.g. "Host: x" followed by CR LF
     * gives "Host: x". The outer while always returns in its first pass.
     */
    public final String readLine()
    {
        int read;
        int length = read = 0;
        
        try
        {
            while ((read = input.read()) != -1) 
            {
                lineBuffer[length++] = (byte)read;
                
                if ((read = input.read()) != -1) 
                {
                    lineBuffer[length++] = (byte)read;
                }
                else return null;

                while (lineBuffer[length - 2] != '\r' && lineBuffer[length - 1] != '\n') 
                {
                    int c = input.read();

                    if (c == -1) return null;
                    
                    lineBuffer[length++] = (byte)c;
                }
                
                // Decoded with the platform's default character encoding.
                if (length > 2) return new String(lineBuffer, 0, length - 2);
                
                return "";
            }
        }
        catch (NullPointerException ne) { ne.printStackTrace(); }
        catch (ArrayIndexOutOfBoundsException ae) { }
        catch (IOException ie) { }
        catch (Exception e) { e.printStackTrace(); }
        
        return null;
    }

    /**
     * Returns {status, Content-Length}, each -1 when absent; the second becomes -2 when a line
     * could not be read before the blank line ending the headers. A malformed number makes
     * Integer.parseInt throw out of this method.
     */
    public final int[] readResponseHeaders() 
    {
        int[] result = { -1, -1 };
        
        String line = null;
        
        // The server closed after the previous response, which has been read whole by now, so a
        // new connection is opened before the next response is read.
        if (closing) 
        {
            closing = false;
            
            waitUntilConnected();
        }
        
        do 
        {
            line = readLine();
            
            if (line == null) 
            {
                // -2 marks a header block cut off before its blank line.
                result[1] = -2;
                
                break;
            }
            else 
            {
                if (line.startsWith("Content-Length:")) 
                {
                    // "Content-Length:" is 15 characters, so substring(16) also skips one space:
                    // "Content-Length: 42" gives 42.
                    result[1] = Integer.parseInt(line.substring(16));
                }

                if (line.startsWith("HTTP")) 
                {
                    // For "HTTP/1.1 200 OK" start is 9 and end 12, giving 200; a status line with
                    // no second space, such as "HTTP/1.1 200", leaves the status at -1.
                    int start = line.indexOf(" ") + 1;
                    
                    int end = line.indexOf(" ", start);
                
                    if (start != -1 && end != -1) 
                    {
                        result[0] = Integer.parseInt(line.substring(start, end));
                    }
                }
                
                if (line.startsWith("Connection: close")) 
                {
                    // The server will close after this response; its body still comes on this
                    // connection.
                    closing = true;
                }
            }
        }
        while (!line.equals(""));
        
        return result;
    }

    /**
     * Blocks until ensureConnected reports a connection or running turns false; since
     * ensureConnected tries at most once per 5 s and this sleeps 2 s between checks, after a
     * failure a real attempt happens about every third check.
     */
    public final void waitUntilConnected() 
    {
        while (!ensureConnected() && running) 
        {
            try
            {
                Thread.sleep(2000); 
            }
            catch(InterruptedException g) { g.printStackTrace(); }
        }
    }

    /**
     * Reads one response to a sendPending batch and, for each record whose key is pending, offers
     * an Object[] of {payload bytes, Profile, TileKey} to results, caching the payload when the
     * filter allows.
     */
    public final void processResponse(RequestQueue2 results, PersistentCache cache, Filter filter) 
    {
        int[] headers = readResponseHeaders();
        
        if (headers[0] == 200 && headers[1] > 0) 
        {
            byte[] bytes = readBody(headers[1]);
            
            // A body that could not be read whole is taken as empty, and its keys stay pending.
            BitBuffer buffer = new BitBuffer(bytes == null ? new byte[0] : bytes);
            
            // offset is kept apart from the buffer's read position: each record adds its key
            // length, its payload size and 5, e.g. key "ab12" with a 100-byte payload advances
            // 109; parsing ends once offset reaches the capacity.
            int offset = 0;

            while (offset < buffer.getCapacity()) 
            {
                String key = buffer.readString();

                Profile page;
                
                Session2 session = (Session2) pending.get(key);
                
                if (session == null) 
                {
                    // An unknown key, such as one already answered or cleared, still has its
                    // payload read and discarded so the next record lines up.
                    unknownCount++;
                    
                    int size = (int)buffer.readUInt32();
                    
                    // The int cast turns a size of 2^31 or more negative, which this check also
                    // catches; a bad size ends the parse and the remaining records' keys stay
                    // pending.
                    if (size < 0 || size > buffer.getCapacity()) { break; }
                    
                    buffer.readBytes(size);

                    offset += size + key.length() + 5;
                    continue;
                }

                receivedCount++;
                
                page = session.page;
                
                Object[] data = new Object[3];

                data[1] = page;
                data[2] = session.tileKey;
                
                long size = buffer.readUInt32();
                
                if (size < 0 || size > buffer.getCapacity()) { break; }
                
                data[0] = buffer.readBytes((int)size);

                try
                {
                    // The payload is cached only when there is no filter or the page layer's
                    // cachePolicy is 0, and the key is not floating; a cache failure is swallowed
                    // so the record is still delivered.
                    if (filter == null || filter.cachePolicy(page.layerId) == 0) 
                    {
                        if (!FieldDescriptor.isFloating(page.getKey()))
                        {
                            cache.put(page.getKey(), (byte[]) data[0], 0);
                        }
                    }
                }
                catch (Exception e) { }

                results.offer(data);

                offset += size + key.length() + 5;

                // Removing the key lets a later sendPending request it again.
                pending.remove(key);

                GameWorld.notifyWriter();
            }
            
            return;
        }

        // Headers that ended normally without a status line lead to waiting for a fresh
        // connection. A parsed status other than 200, or a 200 without body, returns with pending
        // kept.
        if (headers[0] < 0 && headers[1] != -2) 
        {
            waitUntilConnected();
            
            return;
        }

        if (headers[0] != -1) { return; }

        // Reached only when the stream ended before any status line; every in-flight key is then
        // forgotten.
        pending.clear();
    }

    public final boolean hasPending() { return !pending.isEmpty(); }

    /**
     * Throws once running is false; the reconnect and expiry paths catch this and drop the
     * session. Keys that FieldDescriptor.isByte accepts count as immediate, others as deferred.
     */
    public final void enqueue(Session2 session) throws NoConnectionException 
    {
        if (!running) { throw new NoConnectionException(); }
        
        queue.offer(session);
        lastActivityTime = System.currentTimeMillis();
        
        if (FieldDescriptor.isByte(session.page.getKey())) 
        { 
            immediateCount++; 
            
            return;
        }
        
        deferredCount++;
    }

    /**
     * A batch is due when ten or more sessions wait, or when some wait and more than 50 ms have
     * passed since the last sendBatch flush and more than 100 ms since the last enqueue; only this
     * check holds the queue lock, and sendPending's own guard may still refuse.
     */
    public final void flushIfIdle() 
    {
        boolean due = false;
        
        synchronized (queue) 
        {
            if (queue.size >= 10 || (!queue.isEmpty() && System.currentTimeMillis() - lastFlushTime > 50L && 
                                                 System.currentTimeMillis() - lastActivityTime > 100L)) 
            {
                due = true;
            }
        }
        
        if (due && running) 
        {
            sendPending();
        }
    }

    public final void sendPending() 
    {
        long now = System.currentTimeMillis();

        // E.g. last enqueue 200 ms ago and last flush 30 ms ago sends nothing, even with ten
        // sessions queued.
        if (now - lastActivityTime > 100L && now - lastFlushTime <= 50L) { return; }
        
        int count = 0;

        String[] keys = new String[10];
        
        Session2[] sessions = new Session2[10];
        
        BitBuffer packet = new BitBuffer(704);

        // Every request body starts with the same two 32-bit words, as in sendBatch.
        packet.writeBits(0x00000000, 32);
        packet.writeBits(0x00002800, 32);

        Session2 session = (Session2)queue.poll();
        
        while (session != null) 
        {
            Profile page = session.page;
            
            String key = page.getKey();
            
            // A session whose key is already pending is polled and dropped unwritten, so a key is
            // in flight at most once.
            if (!pending.containsKey(key)) 
            {
                TileKey tileKey = session.tileKey;
                
                int mapIndex = page.index;
                
                // Only keys whose tile slot is not cancelled and is loaded or in view are
                // requested; the others have their requested mark (detailFlag 1) or pending mark
                // cleared.
                if (!tileKey.isCancelled(mapIndex) &&
                    (GameWorld.isTileLoaded(tileKey) ||
                     GameWorld.isTileInView(tileKey.tileData, mapIndex, page.detailFlag))) 
                {
                    packet.writeString(key);

                    session.touch();
                    
                    keys[count] = key;
                    sessions[count] = session;
                    
                    count++;
                }
                else if (page.detailFlag == 1)
                {
                    tileKey.clearRequested(mapIndex);
                }
                else
                {
                    tileKey.clearPending(mapIndex);
                }

                // Ten keys fill keys and sessions; sessions still queued wait for a later call.
                if (count >= 10) { break; }
            }
            
            session = (Session2)queue.poll();
        }

        if (count > 0) 
        {
            boolean sent = false;
            
            // Retries the same packet until a write succeeds or running goes false. Its keys enter
            // pending only after a successful write, so a reconnect inside waitUntilConnected,
            // which requeues pending sessions and itself calls sendPending, does not requeue this
            // batch.
            do 
            {
                try
                {
                    writeRequest(packet);
                    
                    sent = true;
                    
                    for (int i = 0; i < count; i++) 
                    {
                        pending.put(keys[i], sessions[i]);
                    }
                    
                    GameWorld.notifyReader();
                }
                catch (Exception exception)
                {
                    waitUntilConnected(); 
                    
                    if (!running) { sent = true; }
                }
            }
            while(!sent);
        }
    }

    /**
     * Writes the header block and then the packet's first position bytes; Content-Length is that
     * same position, so header and body agree. Nothing is read here.
     */
    public final void writeRequest(BitBuffer packet) throws IOException 
    {
        requestBuffer.reset();
        
        PrintStream http = new PrintStream(requestBuffer);
        
        byte[] data = packet.data;
        
        int size = packet.position;
        
        http.print("POST /TMap HTTP/1.1");
        http.print("\r\n");
        
        http.print("Host: ");
        http.print(host);
        http.print("\r\n");
        
        http.print("Content-Length: ");
        http.print(size);
        http.print("\r\n");
        
        http.print("Connection: keep-alive");
        http.print("\r\n");
        
        http.print("\r\n");
        http.flush();

        requestBuffer.writeTo(out);
        
        out.write(data, 0, size);
        
        out.flush();
    }

    /**
     * Calls connect(true) only when more than 5000 ms have passed since the last attempt ended,
     * otherwise returns the cached result; lastConnectTime starts at 0, so the first call always
     * tries, and connected reads false while an attempt runs.
     */
    public final synchronized boolean ensureConnected() 
    {
        long delta = System.currentTimeMillis() - lastConnectTime;
        
        if (delta > 1000L * 5) 
        {
            connected = false;
            
            connected = connect(true);
            
            lastConnectTime = System.currentTimeMillis();
        }
        
        return connected;
    }
    
    /**
     * readBody casts input to ReadAheadStream, so the streams must be opened here.
     */
    public final void openStreams() throws IOException
    {
        out = connection.openOutputStream();
        
        InputStream rawInput = connection.openInputStream();
        
        input = new ReadAheadStream(rawInput, 1024, "HTTPPipeline");
    }

    /**
     * Returns false at once when disabled or before retryAfter; otherwise replaces the connection
     * and, with reconnect true, moves every pending Session2 back into the queue and sends it.
     */
    public final boolean connect(boolean reconnect) 
    {
        if (!enabled) { return false; }

        try 
        {
            if (System.currentTimeMillis() > retryAfter) 
            {
            	closeConnection();

                try
                {
                    try 
                    {
                        // A ConnectionNotFoundException gets one more attempt after closing; a
                        // second one falls to the generic handler below.
                        connection = openSocket(host);
                    }
                    catch (ConnectionNotFoundException c) 
                    {
                        // Close any resources opened in the connection attempt
                        //
                    	closeConnection();

                        // Retry once
                        //
                        connection = openSocket(host);
                    }

                    if (connection == null) { throw new IOException(); }

                    openStreams();
                    
                    // Reset retry backoff
                    //
                    retryDelay = 1000L * 2;
                    retryAfter = -1L;
                }
                catch (SecurityException s) 
                {
                    // Close any streams which
                    // were previously opened and clean up
                    //
                	closeConnection();
                    
                    // Move from the default HTTP ports (or no port) to port 12211
                    //
                    int index = -1;
                    
                    // Only ports 80 and 8080 are rewritten: "host:8080" becomes "host:12211", a
                    // bare "host" becomes "host:12211", and any other port is kept while the
                    // backoff still grows.
                    if ((index = host.lastIndexOf(':')) != -1) 
                    {
                        int port = Integer.parseInt(host.substring(index + 1));
                        
                        if (port == 80 || port == 8080) 
                        {
                            host = host.substring(0, index) + ":12211";
                        }
                    }
                    else
                    {
                        host += ":12211";
                    }

                    // From 2000 ms, one failure waits 4000 ms, the next 8000 ms, and so on.
                    retryDelay += retryDelay;
                    
                    retryAfter = System.currentTimeMillis() + retryDelay;

                    return false;
                }
                catch (Exception e)
                {
                    closeConnection();

                    retryDelay += retryDelay;
                    
                    retryAfter = System.currentTimeMillis() + retryDelay;

                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (SecurityException s) 
        {
        	// A SecurityException outside the inner handlers shuts the pipeline down: with running
        	// and enabled false, connect refuses and enqueue throws until setRunning(true).
        	closeConnection();

            running = false;
            enabled = false;

            return false;
        }

        
        // After a reconnect, every in-flight request is put back in the queue and sent again,
        // since its response cannot arrive on the new socket; a batch sent by sendBatch is dropped.
        if (reconnect && running) 
        {
            // Clearing pending before sendPending matters, since sendPending skips keys still
            // pending and would drop the requeued sessions. enqueue has just refreshed
            // lastActivityTime, so sendPending's early return does not fire here.
            synchronized (pending) 
            {
                Enumeration values = pending.elements();
                
                while (values.hasMoreElements()) 
                {
                    Object entry = values.nextElement();
                    
                    if (!(entry instanceof Session2)) { continue; }
                    
                    Session2 session = (Session2)entry;
                    
                    try
                    {
                        enqueue(session);
                    }
                    catch (NoConnectionException n) { }
                }
                
                pending.clear();
            }
            
            sendPending();
        }

        return true;
    }

    /**
     * Closes input, output and socket in that order, ignoring close errors and nulling each, so a
     * repeated call skips them.
     */
    public final void closeConnection() 
    {
    	if (input != null) { try { input.close(); } catch (IOException i) { } input = null; }
        if (out != null) { try { out.close(); } catch (IOException i) { } out = null; }
        if (connection != null) { try { connection.close(); } catch (IOException i) { } connection = null; }
	}

	public final SocketConnection openSocket(String host) throws IOException 
    {
        // host supplies the whole host:port part of the socket address.
        SocketConnection connection = (SocketConnection)Connector.open("socket://" + host);

        connection.setSocketOption(SocketConnection.KEEPALIVE, 1);
        // DELAY 0 turns off write coalescing so small requests go out at once.
        connection.setSocketOption(SocketConnection.DELAY, 0);
        
        connection.setSocketOption(SocketConnection.LINGER, 0);
        
        connection.setSocketOption(SocketConnection.SNDBUF, 1024);
        connection.setSocketOption(SocketConnection.RCVBUF, 1024);

        return connection;
    }

    public final boolean isPendingEmpty() { return pending.isEmpty(); }
    
    public final int getQueueSize() { return queue.size; }
    
    /**
     * Idle only when nothing is queued and nothing awaits a response.
     */
    public final boolean isIdle() { return queue.isEmpty() && pending.isEmpty(); }

    public final boolean isConnected() { return connected; }

    /**
     * Drops queued and in-flight keys without touching the socket; records that still arrive for
     * them are skipped as unknown.
     */
    public final void resetState() { pending.clear(); queue.clear(); }

    /**
     * Reads exactly length bytes in chunks of at most 1024, e.g. 2500 as 1024, 1024 and 452; the
     * last chunk gets its own array so readFully fills exactly n. Length 0 gives an empty array;
     * any exception, such as a negative length, gives null.
     */
    public final byte[] readBody(int length) 
    {
        byte[] result;
        
        try
        {
            int chunkSize = Math.min(length, 1024);
            
            ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
            
            byte[] chunk = new byte[chunkSize];
            
            int remaining = length;
            
            while (remaining > 0)
            {
                int n = Math.min(remaining, chunk.length);
                
                if (n != chunk.length) { chunk = new byte[n]; }
                
                ((ReadAheadStream)input).readFully(chunk);
                
                body.write(chunk, 0, n);
                
                remaining -= n;
            }
            
            result = body.toByteArray();
        }
        catch(ArrayIndexOutOfBoundsException a) { result = null; }
        catch(Exception e) { result = null; }
        
        return result;
    }

    /**
     * Requeues every pending Session2 whose lastUsed plus timeout has passed, after touch and
     * backoff, then sends if any were requeued. Expired sessions are gathered first and removed
     * after the enumeration ends, so pending is not changed while being walked.
     */
    public final void resendExpired() 
    {
        if (!running) { return; }
        
        boolean wasRetried = false;
        
        synchronized (pending) 
        {
            Enumeration values = pending.elements();
            
            RequestQueue2 expired = new RequestQueue2();
            
            while (values.hasMoreElements()) 
            {
                Object entry = values.nextElement();
                
                // The pages of a batch sent by sendBatch are not resent here.
                if (!(entry instanceof Session2)) { continue; }
                
                Session2 session = (Session2) entry;
                
                if (System.currentTimeMillis() > session.lastUsed + session.timeout) 
                {
                    expired.offer(session);
                    wasRetried = true;
                }
            }
            
            Session2 session = (Session2)expired.poll();
            
            while (session != null) 
            {
                String key = session.page.getKey();
                
                pending.remove(key);
                
                session.touch();
                session.backoff();
                
                try
                {
                    enqueue(session);
                }
                catch (Exception e) { }

                session = (Session2)expired.poll();
            }
        }
        
        if (wasRetried) 
        {
            sendPending();
        }
    }

    public final void resetRetryDelay() 
    {
        retryDelay = 1000L;
    }

    /**
     * Sends up to limit Profiles from table as one request, putting each key in pending while the
     * packet is built. A packet whose position stays below 10 is not sent and false is returned; a
     * failed write also returns false with the keys left pending. On success the session queue is
     * cleared, dropping sessions not yet sent.
     */
    public final boolean sendBatch(Hashtable table, int limit) 
    {
        int count = 0;
        boolean busy = false;
        BitBuffer packet = null;

        synchronized(table)
        {
            while (!busy) 
            {
                try
                {
                    packet = new BitBuffer(64 + table.size() * 64);

                    packet.writeBits(0x00000000, 32);
                    packet.writeBits(0x00002800, 32);

                    Enumeration elements = table.elements();
                    
                    while (elements.hasMoreElements() && count < limit) 
                    {
                        count++;

                        Profile page = (Profile) elements.nextElement();
                        
                        packet.writeString(page.getKey());

                        pending.put(page.getKey(), page);
                    }

                    if (packet.position < 10) 
                    {
                        return false;
                    }
                    else 
                    {
                        busy = true;
                    }
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        }
        
        try
        {
            writeRequest(packet);

            lastFlushTime = System.currentTimeMillis();
        }
        catch (Exception e) { return false; }

        GameWorld.notifyReader();

        queue.clear();
        
        return true;
    }
    
    public final void setRunning(boolean value) { running = value; enabled = value; }
    
    /**
     * Reads one response to a sendBatch request and always hands listener a Vector of {payload
     * bytes, Profile, null} arrays, empty on a non-200 status or unreadable body. Every record key
     * is removed from pending, known or not. A missing status line calls connect(false), which may
     * replace the socket without requeueing.
     */
    public final void deliverResults() 
    {
        Vector found = new Vector();
        
        int[] headers = readResponseHeaders();
        
        if (headers[0] == 200) 
        {
            if (headers[1] > 0) 
            {
                byte[] bytes = readBody(headers[1]);

                // A body that could not be read whole is taken as empty.
                BitBuffer buffer = new BitBuffer(bytes == null ? new byte[0] : bytes);
                
                int offset = 0;

                while (offset < buffer.getCapacity()) 
                {
                    Object[] data = new Object[3];
                    
                    String key = buffer.readString();
                    
                    Profile page = (Profile)pending.get(key);

                    if (page == null) 
                    {
                    	unknownCount++;
                    	
                        long size = buffer.readUInt32();
                        
                        if (size < 0 || size > buffer.getCapacity()) { break; }
                        
                        buffer.readBytes((int)size);

                        // Same stride as processResponse: key length plus payload size plus 5.
                        offset += size + key.length() + 5;
                    }
                    else 
                    {
                    	receivedCount++;
                    	
                        data[1] = page;
                        
                        long size = buffer.readUInt32();
                        
                        if (size < 0 || size > buffer.getCapacity()) { break; }
                        
                        data[0] = buffer.readBytes((int)size);
                        
                        found.addElement(data);

                        offset += size + key.length() + 5;
                    }

                    pending.remove(key);
                }
            }
        }
        else if (headers[0] < 0) { connect(false); }

        listener.onTilesLoaded(found);
    }
}
