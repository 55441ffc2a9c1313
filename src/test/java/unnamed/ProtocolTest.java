package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests written by the client's RequestWriter, answered by the stand-in server running in this
 * process, and read back by the client's ApiResponseParser, as ServerConnector and RequestTask
 * join them.
 */
public class ProtocolTest {

    private static String serverUrl;

    /**
     * The program's singletons as Handset builds them, a stored login (as the JAD's WF-Uin gives
     * one) and the stand-in server on a free port.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Handset.settings();
        UserDataStore user = UserDataStore.getInstance();
        if (user.hasNoCredentials()) {
            user.setLogin("100001");
            user.savePassword(Settings.getInstance().resources.nextId(), "T1");
        }
        ServerSocket probe = new ServerSocket(0);
        final String port = String.valueOf(probe.getLocalPort());
        probe.close();
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    navserver.NavServer.main(new String[] {port});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        server.setDaemon(true);
        server.start();
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", Integer.parseInt(port)).close();
                break;
            } catch (java.io.IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        serverUrl = "http://127.0.0.1:" + port;
    }

    @Before
    public void pointAtServer() {
        Settings.getInstance().resources.setBaseUrl(serverUrl);
    }

    /**
     * The activation reply's uin and auth_token become the stored login. Storing it saves the
     * settings too, which needs the started program's map view, so this runs inside the program.
     */
    @Test
    public void activationReplyGivesUserIdAndToken() throws Exception {
        InProgram.run(Activation.class, serverUrl);
    }

    public static final class Activation extends Handset.Check {
        private final String url;

        public Activation(Object url) {
            this.url = (String) url;
        }

        void check() throws Exception {
            ServerConnector connector = Settings.getInstance().resources;
            UserDataStore user = UserDataStore.getInstance();
            String baseUrl = connector.baseUrl;
            String startLogin = user.login;
            connector.setBaseUrl(url);
            try {
                // Each activation with no stored uin is a new user with a fresh token. The program
                // registered with another server, so the first id is compared from the second on.
                user.setLogin("");
                assertEquals(0, connector.fetchWithFlag("ACT-1", true));
                for (int i = 0; i < 2; i++) {
                    String login = user.login;
                    String token = user.password;
                    user.setLogin("");
                    assertEquals(0, connector.fetchWithFlag("ACT-1", true));
                    assertFalse(user.hasNoCredentials());
                    assertFalse(user.login.equals(login));
                    assertFalse(user.password.equals(token));
                }
            } finally {
                // The program goes on as it was: its server and (in memory) its login.
                connector.setBaseUrl(baseUrl);
                user.setLogin(startLogin);
            }
        }
    }

    /** A per-request status_code is the exchange's result (class 0x80000), and no route file is fetched. */
    @Test
    public void statusCodeReplyIsTheResult() throws Exception {
        Route route = new Route(new Waypoint("nowhere", "", null, 1, 1), new Waypoint("p1", "", null, 1, 1));
        assertEquals(0x80000 | 0xFFFF, Settings.getInstance().resources.fetchRoute(route));
        assertNull(route.name);
    }

    /**
     * Queued requests are batched into one exchange; a reply carrying a status_code does not put
     * the replies after it out of step.
     */
    @Test
    public void batchedRepliesReachTheirTasksPastAStatusCode() throws Exception {
        Settings settings = Settings.getInstance();
        settings.routeStore = null;
        settings.routes = null;
        RequestTask reroute = new RequestTask(12,
                new Route(new Waypoint("nowhere", "", null, 1, 1), new Waypoint("p1", "", null, 1, 1)), 20);
        TaskQueue queue = settings.messageQueue;
        // Holding the queue keeps its worker from taking the queued tasks itself.
        synchronized (queue) {
            queue.enqueue(new RequestTask(8, null, 10));
            queue.enqueue(new RequestTask(2, "", 10));
            reroute.run();
            assertNull(reroute.error);
            assertEquals(0, queue.queue.size());
            assertNotNull(settings.routeStore);
            assertEquals(2, settings.routeStore.size());
            assertEquals(1, settings.routeStore.indexOfId(1));
            assertEquals(3, settings.routes.length);
            assertEquals("Hessen", settings.routes[1].label);
            assertEquals(1, settings.routes[1].index);
        }
    }

    /** A status_code inside one search reply of a batch leaves the next reply readable. */
    @Test
    public void statusCodeInOneSearchReplyOfABatch() throws Exception {
        ItemTable headings = new ItemTable("crc", 2);
        headings.set(0, 0, 0, "Places", -1, "");
        headings.set(1, 1, 1, "Cities", -1, "");
        Settings.getInstance().routeStore = headings;
        Inventory hits = new Inventory("", new NamedItem(0, 1, "Hessen"));
        hits.allocateMarks(2);
        hits.setMark(0, 5);
        hits.setMark(1, 6);
        String reply = "<?xml version='1.0' encoding='UTF-8' ?><!DOCTYPE isab-mc2><isab-mc2>"
                + "<compact_search_reply transaction_id=\"ID5\"><status_code>-1</status_code>"
                + "<status_message>no</status_message></compact_search_reply>"
                + "<compact_search_reply transaction_id=\"ID6\">"
                + "<search_hit_list numberitems=\"1\" total_numberitems=\"1\" heading=\"1\">"
                + "<search_item search_item_type=\"pointofinterest\"><name>Mathildenhoehe</name>"
                + "<itemid>p2</itemid><lat>1</lat><lon>2</lon></search_item></search_hit_list>"
                + "</compact_search_reply></isab-mc2>";
        ApiResponseParser parser = new ApiResponseParser(new ByteArrayInputStream(reply.getBytes("UTF-8")), null);
        // As ServerConnector.fetchRange reads one reply per region.
        assertEquals(0, parser.readHeader(false));
        for (int i = 0; i < 2; i++) {
            parser.readSearchHits(hits);
            parser.readOptionalTransactionId();
        }
        assertEquals(-1, parser.statusCode);
        assertEquals("p2", ((SearchItem) hits.itemLists[1].elementAt(0)).itemId);
    }

    /** BitBuffer.remaining is the count of bytes between the cursor and the end. */
    @Test
    public void bitBufferRemainingCountsBytesLeft() {
        BitBuffer data = new BitBuffer(new byte[7]);
        assertEquals(7, data.remaining());
        data.readUInt32();
        assertEquals(3, data.remaining());
        data.readChar16();
        data.readUByte();
        assertEquals(0, data.remaining());
    }
}
