package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests written by the client's RequestWriter, answered by the stand-in server, and read back
 * by the client's ApiResponseParser, as ServerConnector and RequestTask join them: replies that
 * carry a status_code. The checks run in the started program, on its registered user; the server
 * list's order is checked on a connector of its own.
 */
public class ProtocolTest {

    @Test
    public void statusCodeReplyIsTheResult() throws Exception {
        InProgram.run(StatusCode.class);
    }

    @Test
    public void batchedRepliesReachTheirTasksPastAStatusCode() throws Exception {
        InProgram.run(Batch.class);
    }

    @Test
    public void statusCodeInOneSearchReplyOfABatch() throws Exception {
        InProgram.run(SearchBatch.class);
    }

    /** The status text of a request whose text is empty is laid out as one empty line. */
    @Test
    public void emptyStatusTextIsLaidOut() throws Exception {
        InProgram.run(EmptyStatusText.class);
    }

    public static final class EmptyStatusText extends InProgram.Check {
        void check() {
            // An empty text with a width of 1 must wrap without throwing.
            new TextWrapper("", 1).wrap();
        }
    }

    /** A batch whose reply reports an error in its header fails as a whole: no child is applied. */
    @Test
    public void aHeaderErrorFailsTheBatchedRequestsToo() throws Exception {
        // The status_code is in the reply's header, not inside a per-request reply.
        byte[] reply = ("<?xml version='1.0' encoding='UTF-8' ?><!DOCTYPE isab-mc2><isab-mc2>"
                + "<status_code>-1</status_code><status_message>no</status_message></isab-mc2>").getBytes("UTF-8");
        // Port 0 takes any free port. The port chosen is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // an anonymous class, not a lambda: the program's class loader reads this class, and its
        // class reader takes no lambdas
        server.createContext("/xmlfile", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream request = exchange.getRequestBody();
                // The whole request is read before the reply is sent.
                while (request.read() != -1) {
                }
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                // Giving the length sends the body with a fixed length.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        try {
            InProgram.run(HeaderError.class, "http://127.0.0.1:" + server.getAddress().getPort());
        } finally {
            server.stop(0);
        }
    }

    /** A server list whose first (active) group takes no requests starts at the next group that does. */
    @Test
    public void serverListStartsPastAnActiveGroupThatTakesNoRequests() {
        ServerConnector servers = new ServerConnector();
        // The first group takes no requests, so the list must start at the second group.
        servers.setServers("k", new ServerEntry[] {new ServerEntry(3, 0, new String[] {"http://map"}),
            new ServerEntry(0, 2, new String[] {"http://xml"})});
        assertEquals("http://xml", servers.baseUrl);
    }

    private static Route nowhere() {
        // A route whose request the server answers with a status_code.
        return new Route(new Waypoint("nowhere", "", null, 1, 1), new Waypoint("p1", "", null, 1, 1));
    }

    /** A per-request status_code is the exchange's result (class 0x80000), and no route file is fetched. */
    public static final class StatusCode extends InProgram.Check {
        void check() throws Exception {
            Route route = nowhere();
            // 0x80000 | 0xFFFF = 0x8FFFF (589,823).
            assertEquals(0x80000 | 0xFFFF, Settings.getInstance().connector.fetchRoute(route));
            // A null name shows no route file was fetched.
            assertNull(route.name);
        }
    }

    /**
     * Queued requests are batched into one exchange; a reply carrying a status_code does not put
     * the replies after it out of step.
     */
    public static final class Batch extends InProgram.Check {
        void check() throws Exception {
            Settings settings = Settings.getInstance();
            RequestTask reroute = new RequestTask(12, nowhere(), 20);
            TaskQueue queue = settings.messageQueue;
            // Holding the queue keeps its worker from taking the queued tasks itself.
            synchronized (queue) {
                // Cleared so the asserts below can only see values set by this exchange.
                settings.searchDescriptor = null;
                settings.regions = null;
                queue.enqueue(new RequestTask(8, null, 10));
                queue.enqueue(new RequestTask(2, "", 10));
                // Run on this thread, the reroute takes both queued tasks into its batch, which
                // leaves the queue empty.
                reroute.run();
                assertNull(reroute.error);
                assertEquals(0, queue.queue.size());
                assertNotNull(settings.searchDescriptor);
                assertEquals(2, settings.searchDescriptor.size());
                assertEquals(1, settings.searchDescriptor.indexOfId(1));
                assertEquals(3, settings.regions.length);
                assertEquals("Hessen", settings.regions[1].label);
                assertEquals(1, settings.regions[1].index);
            }
        }
    }

    /** The batch of a search descriptor request and a route request, sent to the given server. */
    public static final class HeaderError extends InProgram.Check {
        private final String url;

        public HeaderError(Object url) {
            this.url = (String) url;
        }

        void check() throws Exception {
            Settings settings = Settings.getInstance();
            TaskQueue queue = settings.messageQueue;
            // The connector's URL is saved and restored in the finally, and the queue is emptied
            // there, so later tests use the usual server.
            String served = settings.connector.baseUrl;
            synchronized (queue) {
                try {
                    settings.connector.baseUrl = url;
                    RequestTask search = new RequestTask(8, null, 10);
                    queue.enqueue(new RequestTask(12, nowhere(), 20));
                    search.run();
                    // an applied route request would queue its route for the route's reader
                    assertEquals(0, queue.queue.size());
                } finally {
                    settings.connector.baseUrl = served;
                    queue.queue.removeAllElements();
                }
            }
        }
    }

    /** A status_code inside one search reply of a batch leaves the next reply readable. */
    public static final class SearchBatch extends InProgram.Check {
        void check() throws Exception {
            ItemTable headings = new ItemTable("crc", 2);
            headings.set(0, 0, 0, "Places", -1, "");
            headings.set(1, 1, 1, "Cities", -1, "");
            Settings settings = Settings.getInstance();
            ItemTable served = settings.searchDescriptor;
            settings.searchDescriptor = headings;
            try {
                Inventory hits = new Inventory("", new NamedItem(0, 1, "Hessen"));
                // Transaction ids 5 and 6 match the reply's ID5 and ID6, one per heading.
                hits.allocateTransactionIds(2);
                hits.setTransactionId(0, 5);
                hits.setTransactionId(1, 6);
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
                // Reads one search reply and its transaction id per region, in the order of the
                // reply.
                for (int i = 0; i < 2; i++) {
                    parser.readSearchHits(hits);
                    parser.readOptionalTransactionId();
                }
                // The status_code of the first reply stays set, yet the second reply's hit is
                // still read into list 1.
                assertEquals(-1, parser.statusCode);
                assertEquals("p2", ((SearchItem) hits.itemLists[1].elementAt(0)).itemId);
            } finally {
                settings.searchDescriptor = served;
            }
        }
    }
}
