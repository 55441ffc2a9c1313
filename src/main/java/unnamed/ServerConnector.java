/*
 * Runs protocol requests over HTTP and chooses which server URL they go to. Most request methods
 * follow one pattern: open an HttpRequest session, write the request, parse the reply when a
 * parser exists, repeat while the session asks for a retry, always release it, and return the last
 * errorCode. Server choice walks an array of ServerEntry groups: candidateUrls holds the current
 * entry's remaining URLs, advanceServer moves between entries, selectServer reacts to failures and
 * promoteServer commits a working entry. readState and writeState persist the active index, the
 * server list and the auth data, and dirty marks unsaved changes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class ServerConnector {
    private static final String[] urls;
    static {
        final StringBuffer buffer = new StringBuffer(100);
        buffer.append("http://xml-");
        buffer.append("CLIENT_ID");
        buffer.append("-eu.services.navhost.example");
        final String url = buffer.toString().substring(7);
        final int[] ports = { 12211, 80 };
        // urls[0] gets the ":12211" suffix. The setLength call below removes those 6 characters
        // before ":80" is appended, so urls[1] is the same host on port 80.
        buffer.append(":12211");
        urls = new String[2];
        urls[0] = buffer.toString();
        buffer.setLength(buffer.length() - 6);
        buffer.append(":80");
        urls[1] = buffer.toString();
        buffer.setLength(0);
        buffer.append("http://java-res-");
        buffer.append("eu");
        buffer.append(".services.navhost.example/");
        buffer.append("CLIENT_ID-");
        buffer.append("eu/");
        siteUrl = buffer.toString();
        buffer.setLength(0);
        buffer.append("http://conf-");
        FileUtil.urlEncode("CLIENT_ID", buffer);
        buffer.append("-eu.services.navhost.example");
        buffer.toString();
        responseEncoding = null;
    }
	public static final String responseEncoding;
	/** The application's site, sent by SmsSender.sendSiteLink. */
	public static final String siteUrl;

	public int retryCount;
	/**
	 * nextId pre-increments this counter, so the first id handed out is 1.
	 */
	private int idCounter = 0;
	public String authCrc = "";
	public String authData;

	/**
	 * The URLs of the current entry that have not been tried yet. Null means the next search
	 * starts again from the active entry.
	 */
	private transient Enumeration candidateUrls;
	/**
	 * The entry whose URLs are being tried. activeServerIndex is the entry last committed by
	 * promoteServer or restored by readState.
	 */
	private transient int currentServerIndex;

	private String xmlFileUrl;
	public String baseUrl;
	private String activeUrl;
	/**
	 * One reusable response buffer. bufferInUse tells whether a reader currently holds it.
	 */
	private ByteArrayOutputStream cachedBuffer;
	public boolean bufferInUse = false;

    private ServerEntry[] servers;
	public String serverKey = "";
    private int activeServerIndex;

	public boolean noRetry = false;
	public boolean dirty = false;

	/**
	 * Prefers the type-3 URL found by refreshUrls, and falls back to the current base URL.
	 */
	public final synchronized String getActiveUrl() {
		if (activeUrl != null) {
			return activeUrl;
		}
		return baseUrl;
	}

	/**
	 * This name is compared with each connection's encoding to decide whether the body must be
	 * inflated.
	 */
	public final String getContentEncoding() {
		return "gzip";
	}

	/**
	 * candidateUrls is still null here, so nextCandidateUrl starts from entry 0 and picks its URL
	 * as the base.
	 */
	public ServerConnector() {
        activeServerIndex = 0;
		servers = new ServerEntry[] {
                new ServerEntry(0, 2, new String[]{urls[0]}),
                new ServerEntry(0, 2, new String[]{urls[1]})
        };
		setBaseUrl(nextCandidateUrl());
	}

	public final synchronized int fetchPage (final Inventory set) throws IOException, ProtocolException, InterruptedException {
		// Requests hits 0 to 19 inclusive, which is the first 20.
		return fetchRange(set, 0, 19);
	}

	/**
	 * Asks for at least 20 more hits, or minimum if that is larger, capped at the last hit. For
	 * example, count 20, amount 100 and minimum 5 give the range 20..39. It returns 0 without a
	 * request once every hit is loaded.
	 */
	public final int fetchWindow (final Inventory set, final int minimum) throws IOException, ProtocolException, InterruptedException {
		if (set == null || minimum <= 0) {
			throw new IllegalArgumentException();
		}
		final int count = set.getCount();
		if (count == set.getAmount()) {
			return 0;
		}
		return fetchRange(set, count, Math.min(count + Math.max(20, minimum) - 1, set.getAmount() - 1));
	}

	private int fetchRange (final Inventory set, final int start, final int end) throws IOException, ProtocolException, InterruptedException {
		HttpRequest attempt = null;
		try {
			do {
				if (attempt != null) {
					attempt.release();
				}
				// Each retry gets a fresh session after the previous one is released, so only the
				// last session's errorCode is returned.
				attempt = createSession(true);
				int round;
				int lastRound;
				int heading;
				final RequestWriter writer = attempt.getWriter();
				writer.writeAuthHeader(false);
				// A round of -1 searches every region from 0 to maxRound. Otherwise only the set's
				// round is searched, with its heading.
				if ((round = set.round) == -1) {
					round = 0;
					lastRound = Settings.getInstance().searchDescriptor.maxRound;
					heading = -1;
				} else {
					lastRound = round;
					heading = set.heading;
				}
				// For example, round -1 with maxRound 3 sends rounds 0 to 3 with heading -1, so
				// total is 4.
				final int total = lastRound - round + 1;
				set.allocateTransactionIds(total);
				// Each region gets its own request id stored in the set's transaction ids, so replies
				// can be matched to their region; one reply is read for each request.
				for  (int i = 0; round <= lastRound; ++i, ++round) {
					final int id = nextId();
					set.setTransactionId(i, id);
					writer.writeSearchRequest(set, id, start, end, round, heading);
				}
				writer.endRequest();
				ApiResponseParser parser;
				// Replies are read only when a parser exists and the header reads as 0; otherwise
				// the loop relies on shouldRetry and errorCode.
				if (attempt.hasParser() && (parser = attempt.getParser()).readHeader(false) == 0) {
					for (int j = 0; j < total; ++j) {
						parser.readSearchHits(set);
						parser.readOptionalTransactionId();
					}
				}
			} while (attempt.shouldRetry());
		} finally {
			if (attempt != null) {
				attempt.release();
			}
		}
		return attempt.errorCode;
	}

	/**
	 * Once the session succeeds with code 0 or 0x80000, the binary route is also downloaded. If
	 * Route.load reports false, the result becomes 131072.
	 */
	public final int fetchRoute (final Route route) throws IOException, ProtocolException, InterruptedException {
		HttpRequest attempt = null;
		int result;
		try {
			do {
				if (attempt != null) {
					attempt.release();
				}
				attempt = createSession(true);
				final RequestWriter writer = attempt.getWriter();
				writer.writeRouteRequest(route);
				if (attempt.hasParser()) {
					final ApiResponseParser parser = attempt.getParser();
					parser.readRoute(route);
				}
			} while (attempt.shouldRetry());
		} finally {
			if (attempt != null) {
				attempt.release();
			}
		}
		result = attempt.errorCode;
		if ((attempt.errorCode == 0 || attempt.errorCode == 0x80000) && !fetchNavigatorRoute(route)) {
			result = 131072;
		}
		return result;
	}

	/**
	 * Builds baseUrl + "/navigatorroute.bin?r=<name>&protoVer=11&s=60000&lm=1&l=<locale>". A 404
	 * throws ConnectionNotFoundException and any other non-200 status throws an IOException that
	 * names the status. Errors while closing are ignored.
	 */
	public final boolean fetchNavigatorRoute (final Route route) throws IOException {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(baseUrl);
		buffer.append("/");
		buffer.append("navigatorroute.bin?r=");
		FileUtil.urlEncode(route.name, buffer);
		buffer.append("&protoVer=");
		buffer.append(11);
		buffer.append("&s=");
		buffer.append(60000);
		buffer.append("&lm=");
		buffer.append(1);
		buffer.append("&l=");
		FileUtil.urlEncode(Settings.getInstance().locale.code, buffer);
		HttpConnection connection = null;
		InputStream stream = null;
		try {
	        int response;
	        if ((response = (connection = openAndPrepare(buffer)).getResponseCode()) == HttpConnection.HTTP_NOT_FOUND) {
	            throw new ConnectionNotFoundException();
	        }
	        if (response != HttpConnection.HTTP_OK) {
	            throw new IOException(new StringBuffer().append("Error: HTTP response ").append(response).toString());
	        }
	        stream = openInputStream(connection);
	        return route.load(stream);
		} finally {
			try {
    			if (stream != null) {
    				stream.close();
    			}
    			if (connection != null) {
    				connection.close();
    			}
			} catch (IOException e) {}
		}
	}

	/**
	 * Only a status is parsed from the reply; the route is just sent.
	 */
	public final int emailRoute (final Route route, final String emailAddress, final String signature) throws IOException, ProtocolException, InterruptedException {
		HttpRequest attempt = null;
		try {
			do {
				if (attempt != null) {
					attempt.release();
				}
				attempt = createSession(true);
				attempt.getWriter().writeRouteMessage(route, emailAddress, signature);
				if (attempt.hasParser()) {
					attempt.getParser().parseStatus();
				}
			} while (attempt.shouldRetry());
		} finally {
			if (attempt != null) {
				attempt.release();
			}
		}
		return attempt.errorCode;
	}

	public final int emailMap (final int lat, final int lon, final String name, final String emailAddress, final String signature) throws IOException, ProtocolException, InterruptedException {
		HttpRequest attempt = null;
		try {
			do {
				if (attempt != null) {
					attempt.release();
				}
				attempt = createSession(true);
				attempt.getWriter().writeMapRequest(lat, lon, name, emailAddress, signature);
				if (attempt.hasParser()) {
					attempt.getParser().parseStatus();
				}
			} while (attempt.shouldRetry());
		} finally {
			if (attempt != null) {
				attempt.release();
			}
		}
		return attempt.errorCode;
	}

	/**
	 * shouldRetry is consulted only after the writer returned 0. A non-zero writer result is
	 * returned as it is, and it takes the place of the session's errorCode.
	 */
	public final int syncFavorites (final RecordList set) throws IOException, ProtocolException, InterruptedException {
		HttpRequest attempt = null;
		try {
			while (true) {
				if (attempt != null) {
					attempt.release();
				}
				attempt = createSession(true);
				// A failed request is not retried; its code is returned.
				final int written;
				if ((written = attempt.getWriter().writeFavoritesSync(set)) == 0) {
					String newName;
					// A name returned from the CRC result is stored as the account name.
					if (attempt.hasParser() && (newName = attempt.getParser().readCrcResult(set)) != null) {
						Settings.getInstance().setAccountName(newName);
					}
					if (attempt.shouldRetry()) {
						continue;
					}
				}
				return written == 0 ? attempt.errorCode : written;
			}
		} finally {
			if (attempt != null) {
				// The set is told the request id even when an exception is thrown, as long as a
				// session was created.
				set.onComplete(attempt.requestId);
			}
			if (attempt != null) {
				attempt.release();
			}
		}
	}

	/**
	 * Needs no stored credentials, because createSession(false) skips that check. The loop also
	 * stops after any pass while noRetry is set, which setBaseUrl does for backup entries. Success
	 * returns combineIds(589824, 1), which is 0x90001.
	 */
	public final int login (final String name, final String phone, final String email, final String address, final boolean verified) throws IOException, ProtocolException, RecordStoreException, InterruptedException {
		HttpRequest attempt = null;
		boolean loggedIn = false;
		try {
			do {
				if (attempt != null) {
					attempt.release();
				}
				attempt = createSession(false);
				attempt.getWriter().writeUserAuth();
				if (attempt.hasParser()) {
					boolean accepted;
					// The non-short-circuit & still runs login on every pass. loggedIn latches to
					// true once any pass reports true.
					if (!loggedIn & (accepted = attempt.getParser().readLogin())) {
						loggedIn = true;
					}
				}
			} while (attempt.shouldRetry() && !noRetry);
		} finally {
			if (attempt != null) {
				attempt.release();
			}
		}
		if (loggedIn) {
			return combineIds(589824, 1);
		}
		return attempt.errorCode;
	}

	/**
	 * Same flow and result as login, but sends the activation code in a registration request.
	 */
	public final int register (final String activationCode, final boolean mayUse) throws IOException, ProtocolException, RecordStoreException, InterruptedException {
		HttpRequest attempt = null;
		boolean loggedIn = false;
		try {
			do {
				if (attempt != null) {
					attempt.release();
				}
				attempt = createSession(false);
				attempt.getWriter().writeRegistration(activationCode, mayUse, null, null, null, false);
				if (attempt.hasParser()) {
					final boolean accepted = attempt.getParser().readLogin();
					if (!loggedIn & accepted) {
						loggedIn = true;
					}
				}
			} while (attempt.shouldRetry() && !noRetry);
		} finally {
			if (attempt != null) {
				attempt.release();
			}
		}
		if (loggedIn) {
			return combineIds(589824, 1);
		}
		return attempt.errorCode;
	}

	public final int fetchPoiInfo (final Waypoint item) throws IOException, ProtocolException, InterruptedException {
		HttpRequest attempt = null;
		try {
			do {
				if (attempt != null) {
					attempt.release();
				}
				attempt = createSession(true);
				attempt.getWriter().writePoiInfo(item);
				if (attempt.hasParser()) {
					attempt.getParser().readInfoFields(item);
				}
			} while (attempt.shouldRetry());
			// When an info index is set, the icon is fetched using the item's translation at that
			// index as the complete URL. A failed download stores null icon data instead of
			// failing the call.
			if (attempt.errorCode == 0 || attempt.errorCode == 0x80000) {
				final int index;
				if ((index = item.sortIndex) != -1) {
					byte[] bytes = null;
					try {
						bytes = readResponse(openConcatenated("", item.translations[index][1]));
					} catch (IOException e) {}
					item.setIconData(bytes);
				}
			}
			return attempt.errorCode;
		} finally {
			if (attempt != null) {
				attempt.release();
			}
		}
	}

	public final HttpConnection openConnection (final StringBuffer url) throws IOException {
		return openUrl(url.toString());
	}

	public final HttpConnection openUrl (final String url) throws IOException {
    	return (HttpConnection)Connector.open(url);
    }

	/**
	 * The item's label is used as the image URL. The method returns 0 whenever no exception is
	 * thrown, even when no image was set.
	 */
	public final int fetchImage (final ImageItem2 item) throws IOException {
		byte[] bytes;
		if ((bytes = readResponse(openConcatenated("", item.getLabel()))) != null) {
			item.setImage(Image.createImage(bytes, 0, bytes.length));
		}
		return 0;
	}

	/**
	 * The first caller gets the cached buffer, created or reset as needed. A caller that arrives
	 * while it is held gets a new buffer of its own. The size only sets the starting capacity.
	 */
	private synchronized ByteArrayOutputStream acquireBuffer (final int size) {
		if (cachedBuffer == null) {
			bufferInUse = true;
			cachedBuffer = new ByteArrayOutputStream(size);
		} else if (!bufferInUse) {
			bufferInUse = true;
			cachedBuffer.reset();
		} else {
			return new ByteArrayOutputStream(size);
		}
		return cachedBuffer;
	}

	/**
	 * While the flag is set, whichever buffer comes back first becomes the cache and clears the
	 * flag. After that, a returned buffer replaces the cache only if it holds more bytes.
	 */
	private synchronized void releaseBuffer (final ByteArrayOutputStream released) {
		if (bufferInUse) {
			cachedBuffer = released;
			bufferInUse = false;
		} else if (cachedBuffer.size() < released.size()) {
			try {
				cachedBuffer.close();
			} catch (IOException e) {}
			cachedBuffer = released;
		}
	}

	/**
	 * With a known length, exactly that many bytes are read, and a short body throws EOFException.
	 * A gzip body or an unknown length is read to the end of the stream. An
	 * IllegalArgumentException yields null. The stream and the connection are closed in every
	 * case.
	 */
	private byte[] readResponse (final HttpConnection connection) throws IOException {
		byte[] result = null;
        DataInputStream stream = null;
		try {
	        int response;
	        if ((response = connection.getResponseCode()) == HttpConnection.HTTP_NOT_FOUND) {
	            throw new ConnectionNotFoundException();
	        }
	        if (response != HttpConnection.HTTP_OK) {
	            throw new IOException(new StringBuffer().append("Error: HTTP response ").append(response).toString());
	        }
	        int length = (int)connection.getLength();
			final int bufferSize = 2048;
			// A compressed body is read to its end.
			if (getContentEncoding().equals(connection.getEncoding()) || length < 0) {
				length = -1;
			}
			stream = openDataStream(connection);
			if (length != -1) {
				int currentByte;
				// The capacity is capped at 2048 bytes; the buffer grows if the body is longer.
				final ByteArrayOutputStream os = acquireBuffer(Math.min(length, bufferSize));
				for (int read = 0; read < length && (currentByte = stream.read()) != -1; ++read) {
					os.write(currentByte);
				}
				if (os.size() < length) {
					releaseBuffer(os);
					throw new EOFException();
				}
				result = os.toByteArray();
				releaseBuffer(os);
			} else {
				int currentByte;
				ByteArrayOutputStream os;
				for (os = acquireBuffer(bufferSize); (currentByte = stream.read()) != -1;) {
					os.write(currentByte);
				}
				result = os.toByteArray();
				releaseBuffer(os);
			}
		} catch (IllegalArgumentException e) {
			result = null;
		} finally {
			if (stream != null) {
				stream.close();
			}
			connection.close();
		}
		return result;
	}

	private HttpConnection openConcatenated (final String base, final String path) throws IOException {
		final StringBuffer buffer = new StringBuffer(base.length() + path.length());
		buffer.append(base);
		buffer.append(path);
		return openAndPrepare(buffer);
	}

	/**
	 * Each connection opened here gets the User-Agent header before it is used.
	 */
	private HttpConnection openAndPrepare (final StringBuffer url) throws IOException {
		final HttpConnection connection;
		prepareConnection(connection = openConnection(url), true);
		return connection;
	}

	/**
	 * A gzip body is wrapped in InflaterStream, so callers read plain bytes.
	 */
	private DataInputStream openDataStream (final HttpConnection connection) throws IOException {
		if (getContentEncoding().equals(connection.getEncoding())) {
			return new DataInputStream(new InflaterStream(connection.openInputStream()));
		}
		return connection.openDataInputStream();
	}

	public final InputStream openInputStream (final HttpConnection connection) throws IOException {
		if (getContentEncoding().equals(connection.getEncoding())) {
			return new InflaterStream(connection.openInputStream());
		}
		return connection.openInputStream();
	}

	/**
	 * Throws ConnectionNotFoundException once server selection has run out of URLs. When
	 * needsAccount is set and no credentials are stored, it throws InterruptedException so the
	 * caller can try again later.
	 */
	public final HttpRequest createSession (final boolean needsAccount) throws IOException, InterruptedException {
		if (baseUrl == null) {
			throw new ConnectionNotFoundException("There is no other url to try");
		}
		if (needsAccount) {
			if (UserDataStore.getInstance().hasNoCredentials()) {
				throw new InterruptedException("Wait until activated and try again");
			}
		}
		HttpRequest attempt = null;
		try {
			attempt = HttpRequest.open(this);
		} catch (IOException e) {
			if (attempt != null) {
				attempt.release();
			}
			throw e;
		}
		return attempt;
	}

	public final void prepareConnection (final HttpConnection connection, final boolean checkContent) throws IOException {
		setUserAgent(connection);
	}

	/**
	 * The header is a fixed client string. When a UserDataStore instance exists, "; uin=" and its
	 * login are added inside the parentheses.
	 */
	private void setUserAgent (final HttpConnection connection) throws IOException {
		final StringBuffer buffer = new StringBuffer(50);
		buffer.append("CLIENT_ID");
		buffer.append("/");
		buffer.append("7.1.28 (Handset/JP8_240x320_J179");
		if (UserDataStore.getInstance() != null) {
			buffer.append("; uin=");
			buffer.append(UserDataStore.getInstance().login);
		}
		buffer.append(")");
		connection.setRequestProperty("User-Agent", buffer.toString());
	}

	/**
	 * Synchronized, so parallel requests never receive the same id.
	 */
	public final synchronized int nextId () {
		return ++idCounter;
	}

	/**
	 * packetId is cut to its low 16 bits and ORed into requestId: 0x90000 and 1 give 0x90001.
	 */
	public final static int combineIds (final int requestId, final int packetId) {
		return requestId | (packetId & 0xFFFF);
	}

	/**
	 * The high half is printed in hex and the low half as a signed short. For example, 0x90001
	 * gives " (9:1)", and a low half of 0xFFFF prints as -1.
	 */
	public final static String formatIdPair (int id) {
		final StringBuffer buffer = new StringBuffer(20);
		buffer.append(" (");
		buffer.append(Integer.toHexString(id >> 16));
		buffer.append(":");
		buffer.append((short)(id & 0xFFFF));
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * The URL is compared by reference. If the base URL has changed since the failing request,
	 * nothing moves and the method returns true. A failure with one of the five listed statuses
	 * tries the entry's next URL first. Any other code skips to the next entry. The method returns
	 * false when no URL is left.
	 */
	public final synchronized boolean selectServer (final String failedUrl, final int errorCode) {
		if (baseUrl != failedUrl) {
			return true;
		}
		final String newUrl = isRetryable(errorCode) ? advanceServer() : nextCandidateUrl();
		setBaseUrl(newUrl);
		if (newUrl == null) {
			return false;
		}
		return true;
	}

	/**
	 * Commits only when the URL that worked is still the current base URL, compared by reference.
	 */
	public final synchronized void promoteServer (final String okUrl) {
		if (baseUrl == okUrl) {
			commitServerIndex();
		}
	}

	/**
	 * noRetry follows whether the current entry is a backup group. A null URL keeps baseUrl but
	 * clears xmlFileUrl, so getRegion then returns "".
	 */
	public final synchronized void setBaseUrl (final String nextUrl) {
		if (nextUrl != null) {
			noRetry = servers[currentServerIndex].isBackup();
			baseUrl = nextUrl;
			xmlFileUrl = new StringBuffer().append(baseUrl).append("/xmlfile").toString();
			final Settings context;
			if ((context = Settings.getInstance()) != null) {
				context.worldView.setServerUrl(getActiveUrl());
			}
		} else {
			xmlFileUrl = null;
		}
	}

	/**
	 * Only the five listed statuses give false; every other value, including 200, gives true.
	 */
	private static boolean isRetryable (final int errorCode) {
		switch (errorCode) {
			case HttpConnection.HTTP_FORBIDDEN:
			case HttpConnection.HTTP_NOT_FOUND:
			case HttpConnection.HTTP_GONE:
			case HttpConnection.HTTP_INTERNAL_ERROR:
			case HttpConnection.HTTP_UNAVAILABLE:
				return false;
		}
		return true;
	}

	/**
	 * An unchanged CRC leaves the stored data alone; any change marks the state dirty for
	 * writeState.
	 */
	public final synchronized void setServerAuth (final String crc, final String authData) {
		if (crc.equals(authCrc)) {
			return;
		}
		this.authData = authData;
		authCrc = crc;
		dirty = true;
	}

	/**
	 * A list with the same key is ignored. A new list resets the active index to 0 and restarts
	 * the URL search from it.
	 */
	public final synchronized void setServers (final String key, final ServerEntry[] set) {
		if (key.equals(serverKey)) {
			return;
		}
		servers = set;
		serverKey = key;
		refreshUrls();
		activeServerIndex = 0;
		dirty = true;
		resetCandidates();
	}

	/**
	 * Works together with advanceServer through mutual recursion: it takes the next URL of the
	 * current entry, or moves to the next entry when none are left.
	 */
	private String nextCandidateUrl () {
		String url = null;
		if (candidateUrls != null && candidateUrls.hasMoreElements()) {
			url = (String)candidateUrls.nextElement();
		}
		if (url == null) {
			url = advanceServer();
		}
		return url;
	}

	// Moves to the next server entry, skipping the active one after the first pass.
	private String advanceServer () {
		// The first call after a reset starts at the active entry. Later calls go to entry 0 from
		// the active one, or to the next index, always stepping over the active index. With three
		// entries and entry 1 active, the order is 1, 0, 2, then the end.
		if (candidateUrls == null) {
			currentServerIndex = activeServerIndex;
		} else {
			if (activeServerIndex == currentServerIndex) {
				currentServerIndex = 0;
			} else {
				++currentServerIndex;
			}
			if (currentServerIndex == activeServerIndex) {
				++currentServerIndex;
			}
		}
		if (currentServerIndex < servers.length) {
			ServerEntry entry;
			// Entries that are neither server nor backup groups are skipped by recursion; their
			// URLs stand as the candidates so that the recursion goes on as a later pass, even
			// from the active entry. After the last entry, the candidates are reset and null is
			// returned.
			if (!(entry = servers[currentServerIndex]).isServer() && !entry.isBackup()) {
				candidateUrls = entry.getUrls();
				return advanceServer();
			}
			candidateUrls = entry.getUrls();
			if (UserDataStore.getInstance() != null) {
				UserDataStore.getInstance().setLocalMode(entry.isBackup());
			}
			return nextCandidateUrl();
		}
		// resetCandidates restarts from the active entry and sets baseUrl to its first URL, but
		// this call still returns null, so selectServer reports failure.
		resetCandidates();
		return null;
	}

	private void commitServerIndex () {
		// Only a server group that differs from the active one is saved as active, and it is
		// marked dirty so it gets persisted.
		if (activeServerIndex != currentServerIndex && servers[currentServerIndex].isServer()) {
			activeServerIndex = currentServerIndex;
			dirty = true;
		}
	}

	/**
	 * Restarts the URL search at the active entry and makes its first URL the base URL.
	 */
	public final void resetCandidates () {
		candidateUrls = null;
		setBaseUrl(nextCandidateUrl());
	}

	/**
	 * activeUrl becomes the first URL of the first type-3 entry, or null when there is none. The
	 * world view is then given the resulting URL.
	 */
	public final synchronized void refreshUrls () {
		getUrlByType(2);
		activeUrl = getUrlByType(3);
		final Settings context;
		if ((context = Settings.getInstance()) != null) {
			context.worldView.setServerUrl(getActiveUrl());
		}
	}

	/**
	 * Returns the first URL of the first entry with a matching type, or null.
	 */
	public final String getUrlByType (final int type) {
		for (int i = 0; i < servers.length; i++) {
			if (type == servers[i].type) {
				return (String)servers[i].getUrls().nextElement();
			}
		}
		return null;
	}

	/**
	 * Only the text before the first dot is checked: a host part containing "-na" gives "na", and
	 * anything else gives "eu".
	 */
	public final synchronized String getRegion () {
		String url;
		if ((url = xmlFileUrl) != null) {
			final String prefix;
			int dot;
			if ((dot = url.indexOf('.')) == -1) {
				prefix = url;
			} else {
				prefix = url.substring(0, dot);
			}
			if (prefix.indexOf("-na") != -1) {
				return "na";
			}
			return "eu";
		}
		return "";
	}

	public final synchronized void readState (final DataInputStream stream) throws IOException {
		activeServerIndex = stream.readInt();
		final String newKey;
		// Must mirror writeState: an empty key means no server list follows, and an empty crc
		// means no auth data follows.
		if ((newKey = stream.readUTF()).length() != 0) {
			final ServerEntry[] set = new ServerEntry[stream.readInt()];
			for (int i = 0; i < set.length; ++i) {
				final ServerEntry entry;
				(entry = new ServerEntry()).readFrom(stream);
				set[i] = entry;
			}
			servers = set;
			serverKey = newKey;
			refreshUrls();
		}
		final String newCrc;
		if ((newCrc = stream.readUTF()).length() != 0) {
			authData = stream.readUTF();
			authCrc = newCrc;
		}
		// Restored values count as saved. The URL search then restarts from the restored active
		// index.
		dirty = false;
		resetCandidates();
	}

	/**
	 * Layout: int active index, UTF key, then if the key is non-empty the int count and each
	 * entry, UTF crc, then if the crc is non-empty the UTF auth data.
	 */
	public final synchronized void writeState (final DataOutputStream stream) throws IOException {
		stream.writeInt(activeServerIndex);
		stream.writeUTF(serverKey);
		if (serverKey.length() != 0) {
			stream.writeInt(servers.length);
			for (int j = 0; j < servers.length; ++j) {
				servers[j].writeTo(stream);
			}
		}
		stream.writeUTF(authCrc);
		// The auth data is written only with a non-empty crc, matching readState.
		if (authCrc.length() != 0) {
			stream.writeUTF(authData);
		}
		dirty = false;
	}
}
