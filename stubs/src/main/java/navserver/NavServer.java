/*
 * Serves a navigation client over HTTP on the loopback address: main reads the region, city and
 * place lines of the places file into lists, which also feed the MapData answers, then starts one
 * daemon thread per accepted connection, and serve answers that connection's requests strictly in
 * arrival order, picking the handler by method and path. An XML request document is read element
 * by element, and an auth element picks the user for the requests that follow it. Each XML
 * document is handled under the server's own lock, so replies that change users, PINs, tokens and
 * favourites run one at a time, while tile and route-file answers run outside that lock and the
 * static list of sent e-mails has a lock of its own.
 */
package navserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the navigation server the client talks to. One HTTP/1.1 listener on 127.0.0.1
 * (port 12211, the port the client's server URL carries) answers:
 * <ul>
 * <li>{@code POST /xmlfile}: the XML requests RequestWriter writes; each reply is computed from the
 * request, in the form ApiResponseParser reads (activation and login, top regions, user
 * capabilities, favourites sync and checksum, search descriptor, search over the places in
 * places.txt, routes, e-mailed maps and routes, user and track requests);</li>
 * <li>{@code POST /TMap}: the map-data keys HttpPipeline sends on its kept-alive, pipelined
 * connection, answered by {@link MapData};</li>
 * <li>{@code GET /navigatorroute.bin?r=<id>}: the binary route of a planned route, from
 * {@link Routes}.</li>
 * </ul>
 * Users, tokens, PINs, favourites and the e-mails sent are kept in memory while the server runs.
 *
 * <p>Usage: {@code java -cp stubs-1.0.jar navserver.NavServer [port] [places file]}.
 */
public final class NavServer {

    /** MC2 units per degree: 2^32 per turn. */
    private static final double MC2_PER_DEGREE = 4294967296.0 / 360.0;

    private final List<String[]> regions = new ArrayList<String[]>();
    final List<Area> cities = new ArrayList<Area>();
    final List<Place> places = new ArrayList<Place>();
    /** The map data drawn from these cities and places. */
    private final MapData map;
    private final Map<String, User> users = new HashMap<String, User>();
    private int userCounter;
    private int favoriteCounter;
    /** The e-mails sent for clients (maps and routes), oldest first: each request's "name=value" lines. */
    private static final List<String> mailed = new ArrayList<String>();

    static final class Area {
        String id;
        String name;
        int region;
        int lat;
        int lon;
    }

    static final class Place {
        String id;
        String name;
        String category;
        Area city;
        int lat;
        int lon;
        String phone;
    }

    private static final class Favorite {
        int id;
        String name;
        String description;
        int lat;
        int lon;
        List<String[]> infos = new ArrayList<String[]>();
    }

    private static final class User {
        String uin;
        String token;
        Map<Integer, String> pins = new TreeMap<Integer, String>();
        Map<Integer, Favorite> favorites = new TreeMap<Integer, Favorite>();
    }

    /** One search heading: its id, the round it is sent in, its title and icon. */
    private static final String[][] HEADINGS = {
        {"0", "0", "Places", "search_places"},
        {"1", "0", "Cities", "search_cities"},
    };

    public NavServer(InputStream placeData) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(placeData, StandardCharsets.UTF_8));
        Map<String, Area> byId = new HashMap<String, Area>();
        for (String line; (line = in.readLine()) != null;) {
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f[0].equals("region")) {
                regions.add(new String[] {f[1], f[2]});
            } else if (f[0].equals("city")) {
                Area a = new Area();
                a.id = f[1];
                a.name = f[2];
                a.region = Integer.parseInt(f[3]);
                a.lat = toMc2(f[4]);
                a.lon = toMc2(f[5]);
                cities.add(a);
                byId.put(a.id, a);
            } else if (f[0].equals("place")) {
                Place p = new Place();
                p.id = f[1];
                p.name = f[2];
                p.category = f[3];
                p.city = byId.get(f[4]);
                p.lat = toMc2(f[5]);
                p.lon = toMc2(f[6]);
                p.phone = f.length > 7 ? f[7] : null;
                places.add(p);
            }
        }
        map = new MapData(this);
    }

    private static int toMc2(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees) * MC2_PER_DEGREE);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12211;
        InputStream data = args.length > 1 ? new FileInputStream(args[1])
                : NavServer.class.getResourceAsStream("places.txt");
        final NavServer server;
        try {
            server = new NavServer(data);
        } finally {
            data.close();
        }
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("NavServer listening on 127.0.0.1:" + port);
        while (true) {
            final Socket socket = listener.accept();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    server.serve(socket);
                }
            }, "NavServer " + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP framing: requests are read one after another from the kept-alive connection and
    // answered in the order they came, which is what a pipelining client needs.

    void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    break;
                }
                if (requestLine.length() == 0) {
                    continue;
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 3) {
                    break;
                }
                Map<String, String> headers = new HashMap<String, String>();
                for (String line; (line = readLine(in)) != null && line.length() != 0;) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                line.substring(colon + 1).trim());
                    }
                }
                byte[] body = readBody(in, headers);
                boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                        || (parts[2].equals("HTTP/1.0")
                            && !"keep-alive".equalsIgnoreCase(headers.get("connection")));
                handle(parts[0], parts[1], body, out);
                out.flush();
                if (close) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] b = line.toByteArray();
                int n = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
                return new String(b, 0, n, StandardCharsets.ISO_8859_1);
            }
            line.write(c);
        }
        return null;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("chunk size");
                }
                int semicolon = size.indexOf(';');
                int n = Integer.parseInt((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
                if (n == 0) {
                    for (String trailer; (trailer = readLine(in)) != null && trailer.length() != 0;) {
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream to, int n) throws IOException {
        byte[] buffer = new byte[Math.min(Math.max(n, 1), 8192)];
        while (n > 0) {
            int read = in.read(buffer, 0, Math.min(n, buffer.length));
            if (read < 0) {
                throw new IOException("body ends early");
            }
            to.write(buffer, 0, read);
            n -= read;
        }
    }

    private void handle(String method, String target, byte[] body, OutputStream out) throws IOException {
        String path = target;
        String query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        if (method.equals("POST") && path.equals("/xmlfile")) {
            byte[] reply;
            try {
                reply = answerXml(body).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                System.out.println("NavServer: unreadable XML request: " + e);
                respond(out, 400, "Bad Request", "text/plain", new byte[0]);
                return;
            }
            respond(out, 200, "OK", "text/xml; charset=UTF-8", reply);
        } else if (method.equals("POST") && path.equals("/TMap")) {
            respond(out, 200, "OK", "application/octet-stream", map.answer(body));
        } else if (method.equals("GET") && path.equals("/navigatorroute.bin")) {
            String id = parameters(query).get("r");
            byte[] file = id == null ? null : Routes.file(id);
            if (file == null) {
                respond(out, 404, "Not Found", "text/plain", new byte[0]);
            } else {
                respond(out, 200, "OK", "application/octet-stream", file);
            }
        } else {
            respond(out, 404, "Not Found", "text/plain", new byte[0]);
        }
    }

    /**
     * The status line carries a reason phrase and the length header is written exactly as
     * "Content-Length: n", the two things HttpPipeline's header reader relies on.
     */
    private static void respond(OutputStream out, int status, String reason, String type, byte[] body)
            throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // XML side. A request document is <isab-mc2><auth .../><X_request transaction_id="IDn">...
    // and the reply is <isab-mc2> holding one X_reply per request, in the same order, each with
    // the request's transaction_id. Text values carry no surrounding whitespace.

    String answerXml(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(body));
        Element root = doc.getDocumentElement();
        StringBuilder out = new StringBuilder();
        out.append("<?xml version='1.0' encoding='UTF-8' ?><!DOCTYPE isab-mc2><isab-mc2>");
        synchronized (this) {
            User user = null;
            for (Element request : children(root, null)) {
                String name = request.getTagName();
                if (name.equals("auth")) {
                    user = userOf(text(child(request, "uin")), text(child(request, "auth_token")));
                    continue;
                }
                String replyName = name.endsWith("_request")
                        ? name.substring(0, name.length() - "_request".length()) + "_reply"
                        : name + "_reply";
                Xml reply = new Xml(out);
                reply.open(replyName).attr("transaction_id", request.getAttribute("transaction_id"));
                if (name.equals("activate_request")) {
                    activate(request, reply);
                } else if (name.equals("top_region_request")) {
                    topRegions(request, reply);
                } else if (name.equals("user_cap_request")) {
                    capabilities(user, reply);
                } else if (name.equals("user_favorites_crc_request")) {
                    reply.attr("crc_match", String.valueOf(request.getAttribute("crc")
                            .equals(favoritesCrc(user))));
                } else if (name.equals("user_favorites_request")) {
                    favorites(request, user, reply);
                } else if (name.equals("search_desc_request")) {
                    searchDescriptor(request, reply);
                } else if (name.equals("compact_search_request")) {
                    search(request, reply);
                } else if (name.equals("route_request")) {
                    route(request, reply);
                } else if (name.equals("poi_info_request")) {
                    poiInfo(request, reply);
                } else if (name.equals("email_request")) {
                    Element header = child(request, "email_request_header");
                    StringBuilder mail = new StringBuilder();
                    values(request, mail);
                    synchronized (mailed) {
                        mailed.add(mail.toString());
                    }
                    reply.open("email_status").text("sent to " + text(child(header, "email_address")))
                            .close();
                } else if (name.equals("user_request")) {
                    userRequest(request, user, reply);
                } else if (name.equals("user_track_add_request")) {
                    reply.open("user_track_item_list")
                            .attr("numberitems", children(request, "user_track_item").size()).close();
                } else {
                    reply.open("status_code").text("-1").close();
                    reply.open("status_message").text("unknown request " + name).close();
                }
                reply.close();
            }
        }
        out.append("</isab-mc2>");
        return out.toString();
    }

    /** The e-mails sent so far, oldest first, each as its request's "name=value" lines. */
    public static List<String> mailed() {
        synchronized (mailed) {
            return new ArrayList<String>(mailed);
        }
    }

    private static void values(Element e, StringBuilder to) {
        List<Element> inner = children(e, null);
        if (inner.isEmpty()) {
            to.append(e.getTagName()).append('=').append(text(e)).append('\n');
        }
        for (Element c : inner) {
            values(c, to);
        }
    }

    private User userOf(String uin, String token) {
        if (uin == null || uin.length() == 0) {
            return null;
        }
        User user = users.get(uin);
        if (user == null) {
            // A user this server run has not seen (activated before a restart) is taken as given.
            user = new User();
            user.uin = uin;
            user.token = token;
            users.put(uin, user);
        }
        return user;
    }

    /**
     * Every activation form (a first activation with its code, a re-login with a known uin, the
     * server_auth_bob form) gets a user id and a fresh token. A known uin keeps its id.
     */
    private void activate(Element request, Xml reply) {
        String uin = request.getAttribute("uin");
        User user = uin.length() != 0 ? users.get(uin) : null;
        if (user == null) {
            user = new User();
            user.uin = uin.length() != 0 ? uin : String.valueOf(100000 + ++userCounter);
            users.put(user.uin, user);
        }
        String seed = request.getAttribute("activation_code") + "|" + text(child(request, "hardware_id"))
                + "|" + user.uin + "|" + System.nanoTime();
        user.token = "T" + Integer.toHexString(seed.hashCode() & 0x7fffffff);
        reply.attr("uin", user.uin);
        reply.open("auth_token").text(user.token).close();
    }

    private void topRegions(Element request, Xml reply) {
        StringBuilder all = new StringBuilder();
        for (String[] r : regions) {
            all.append(r[0]).append('=').append(r[1]).append(';');
        }
        String crc = checksum(all.toString());
        reply.attr("top_region_crc", crc);
        if (crc.equals(request.getAttribute("top_region_crc"))) {
            reply.open("top_region_crc_ok").close();
            return;
        }
        reply.open("top_region_list").attr("numberitems", regions.size());
        for (String[] r : regions) {
            reply.open("top_region");
            reply.open("top_region_id").text(r[0]).close();
            reply.open("name_node").text(r[1]).close();
            reply.close();
        }
        reply.close();
    }

    /** The user's id, the services this server offers, and the PINs the user has set. */
    private void capabilities(User user, Xml reply) {
        reply.open("user_id").text(user != null ? user.uin : "").close();
        for (String cap : new String[] {"gps", "locator", "route", "fleet"}) {
            reply.open("cap").attr("name", cap).close();
        }
        if (user != null) {
            for (Map.Entry<Integer, String> pin : user.pins.entrySet()) {
                reply.open("pin").attr("id", pin.getKey().intValue()).attr("PIN", pin.getValue()).close();
            }
        }
    }

    private void userRequest(Element request, User user, Xml reply) {
        Element u = child(request, "user");
        if (user != null && u != null) {
            for (Element pin : children(u, "pin")) {
                Integer id = Integer.valueOf(pin.getAttribute("id"));
                if (child(pin, "delete") != null) {
                    user.pins.remove(id);
                } else {
                    user.pins.put(id, pin.getAttribute("PIN"));
                }
            }
        }
        reply.open("user").attr("uin", user != null ? user.uin : "").close();
    }

    private static String favoritesCrc(User user) {
        if (user == null) {
            return "";
        }
        StringBuilder all = new StringBuilder();
        for (Favorite f : user.favorites.values()) {
            all.append(f.id).append('|').append(f.name).append('|').append(f.description).append('|')
                    .append(f.lat).append('|').append(f.lon);
            for (String[] info : f.infos) {
                all.append('|').append(info[0]).append('=').append(info[1]).append('=').append(info[2]);
            }
            all.append(';');
        }
        return checksum(all.toString());
    }

    /**
     * Applies what the client sent (deleted ids, new favourites) to the user's favourites, then
     * answers with every favourite the client does not hold (the new ones with their ids) and the
     * ids the client holds that are gone.
     */
    private void favorites(Element request, User user, Xml reply) {
        if (user == null) {
            reply.open("status_code").text("-1").close();
            reply.open("status_message").text("no user").close();
            return;
        }
        List<Integer> held = new ArrayList<Integer>();
        Element known = child(request, "favorite_id_list");
        if (known != null) {
            for (Element id : children(known, "favorite_id")) {
                held.add(Integer.valueOf(text(id)));
            }
        }
        Element deleted = child(request, "delete_favorite_id_list");
        if (deleted != null) {
            for (Element id : children(deleted, "favorite_id")) {
                user.favorites.remove(Integer.valueOf(text(id)));
            }
        }
        Element added = child(request, "add_favorite_list");
        if (added != null) {
            for (Element fe : children(added, "favorite")) {
                Favorite f = new Favorite();
                f.id = ++favoriteCounter;
                f.name = fe.getAttribute("name");
                f.description = fe.getAttribute("description");
                Element position = child(fe, "position_item");
                f.lat = Integer.parseInt(text(child(position, "lat")));
                f.lon = Integer.parseInt(text(child(position, "lon")));
                for (Element info : children(fe, "fav_info")) {
                    f.infos.add(new String[] {info.getAttribute("type"), info.getAttribute("key"),
                        info.getAttribute("value")});
                }
                user.favorites.put(Integer.valueOf(f.id), f);
            }
        }
        reply.attr("crc", favoritesCrc(user));
        List<Favorite> send = new ArrayList<Favorite>();
        for (Favorite f : user.favorites.values()) {
            if (!held.contains(Integer.valueOf(f.id))) {
                send.add(f);
            }
        }
        if (!send.isEmpty()) {
            reply.open("add_favorite_list");
            for (Favorite f : send) {
                reply.open("favorite").attr("id", f.id).attr("name", f.name)
                        .attr("description", f.description);
                reply.open("position_item").attr("position_system", "MC2");
                reply.open("lat").text(String.valueOf(f.lat)).close();
                reply.open("lon").text(String.valueOf(f.lon)).close();
                reply.close();
                for (String[] info : f.infos) {
                    reply.open("fav_info").attr("type", info[0]).attr("key", info[1])
                            .attr("value", info[2]).close();
                }
                reply.close();
            }
            reply.close();
        }
        List<Integer> gone = new ArrayList<Integer>();
        for (Integer id : held) {
            if (!user.favorites.containsKey(id)) {
                gone.add(id);
            }
        }
        if (!gone.isEmpty()) {
            reply.open("delete_favorite_id_list");
            for (Integer id : gone) {
                reply.open("favorite_id").text(String.valueOf(id)).close();
            }
            reply.close();
        }
    }

    private void searchDescriptor(Element request, Xml reply) {
        StringBuilder all = new StringBuilder();
        for (String[] h : HEADINGS) {
            all.append(h[0]).append('|').append(h[1]).append('|').append(h[2]).append('|').append(h[3])
                    .append(';');
        }
        String crc = checksum(all.toString());
        reply.attr("crc", crc);
        if (crc.equals(request.getAttribute("crc"))) {
            reply.open("crc_ok").close();
            return;
        }
        reply.attr("length", HEADINGS.length);
        for (String[] h : HEADINGS) {
            reply.open("search_hit_type").attr("round", h[1]).attr("heading", h[0]);
            reply.open("name").text(h[2]).close();
            reply.open("top_region_id").text("-1").close();
            reply.open("image_name").text(h[3]).close();
            reply.close();
        }
    }

    /**
     * Matches the query text against the places' names and categories (or the category name in
     * category mode) within the area the request names: a city picked earlier (search_area), a
     * typed city name within a top region (search_area_query), or the phone's position
     * (position_item; nearest first). Cities whose name fits the typed area come under the second
     * heading; once a city is picked, its places answer the heading it was picked under.
     */
    private void search(Element request, Xml reply) {
        int round = intAttr(request, "round", 0);
        int heading = intAttr(request, "heading", -1);
        int start = intAttr(request, "start_index", 0);
        int end = intAttr(request, "end_index", start + 19);
        String what = lower(text(child(request, "search_item_query")));
        String category = lower(text(child(request, "category_name")));
        Element area = child(request, "search_area");
        String where = lower(text(child(request, "search_area_query")));
        String region = text(child(request, "top_region_id"));
        Element position = child(request, "position_item");

        List<Place> placeHits = new ArrayList<Place>();
        for (Place p : places) {
            boolean text = category.length() != 0 ? lower(p.category).contains(category)
                    : what.length() == 0 || lower(p.name).contains(what) || lower(p.category).contains(what);
            if (text && inArea(p.city, area, where, region, position != null)) {
                placeHits.add(p);
            }
        }
        if (position != null) {
            final int lat = Integer.parseInt(text(child(position, "lat")));
            final int lon = Integer.parseInt(text(child(position, "lon")));
            Collections.sort(placeHits, new Comparator<Place>() {
                public int compare(Place a, Place b) {
                    return Double.compare(distance(a.lat, a.lon, lat, lon), distance(b.lat, b.lon, lat, lon));
                }
            });
        }
        List<Area> cityHits = new ArrayList<Area>();
        if (area == null && position == null && where.length() != 0) {
            for (Area a : cities) {
                if (lower(a.name).contains(where) && inRegion(a, region)) {
                    cityHits.add(a);
                }
            }
        }
        for (String[] h : HEADINGS) {
            int id = Integer.parseInt(h[0]);
            if (Integer.parseInt(h[1]) != round || (heading != -1 && heading != id)) {
                continue;
            }
            List<?> hits = id == 0 || area != null ? placeHits : cityHits;
            int from = Math.min(start, hits.size());
            int to = Math.min(end + 1, hits.size());
            reply.open("search_hit_list").attr("numberitems", to - from)
                    .attr("total_numberitems", hits.size()).attr("heading", id);
            for (Object hit : hits.subList(from, to)) {
                if (hit instanceof Place) {
                    Place p = (Place) hit;
                    searchItem(reply, "pointofinterest", p.name, p.id, p.city != null ? p.city.name : null,
                            p.lat, p.lon);
                } else {
                    Area a = (Area) hit;
                    reply.open("search_area").attr("search_area_type", "city");
                    reply.open("name").text(a.name).close();
                    reply.open("areaid").text(a.id).close();
                    reply.open("location_name").text(regionName(a.region)).close();
                    reply.close();
                }
            }
            reply.close();
        }
    }

    private boolean inArea(Area city, Element area, String where, String region, boolean byPosition) {
        if (area != null) {
            return city != null && city.id.equals(text(child(area, "areaid")));
        }
        if (byPosition) {
            return true;
        }
        return city != null && (where.length() == 0 || lower(city.name).contains(where)) && inRegion(city, region);
    }

    /** A region id this server does not know (or none) limits nothing. */
    private boolean inRegion(Area city, String region) {
        if (region == null || regionName(parseInt(region, -1)) == null) {
            return true;
        }
        return city.region == parseInt(region, -1);
    }

    private String regionName(int id) {
        for (String[] r : regions) {
            if (Integer.parseInt(r[0]) == id) {
                return r[1];
            }
        }
        return null;
    }

    private static void searchItem(Xml reply, String type, String name, String itemId, String location,
            int lat, int lon) {
        reply.open("search_item").attr("search_item_type", type);
        reply.open("name").text(name).close();
        reply.open("itemid").text(itemId).close();
        if (location != null) {
            reply.open("location_name").text(location).close();
        }
        reply.open("lat").text(String.valueOf(lat)).close();
        reply.open("lon").text(String.valueOf(lon)).close();
        reply.close();
    }

    /** A route end point: a place sent by its id, or a position. Null if neither is known. */
    private Object endPoint(Element list) {
        Element item = child(list, "search_item");
        if (item != null) {
            String id = text(child(item, "itemid"));
            for (Place p : places) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
            return null;
        }
        Element position = child(list, "position_item");
        if (position == null) {
            return null;
        }
        return new int[] {Integer.parseInt(text(child(position, "lat"))),
            Integer.parseInt(text(child(position, "lon")))};
    }

    private static void echoEndPoint(Xml reply, Object point) {
        if (point instanceof Place) {
            Place p = (Place) point;
            searchItem(reply, "pointofinterest", p.name, p.id, p.city != null ? p.city.name : null, p.lat, p.lon);
        } else {
            int[] ll = (int[]) point;
            String name = String.format(Locale.ROOT, "%.5f, %.5f", ll[0] / MC2_PER_DEGREE, ll[1] / MC2_PER_DEGREE);
            searchItem(reply, "street", name, "pos_" + ll[0] + "_" + ll[1], null, ll[0], ll[1]);
        }
    }

    /**
     * Plans the route between the two requested points with Routes and answers with its id, its
     * summary and the two end points; the client then fetches navigatorroute.bin for that id.
     */
    private void route(Element request, Xml reply) {
        List<Element> lists = children(request, "routeable_item_list");
        Object from = lists.size() > 0 ? endPoint(lists.get(0)) : null;
        Object to = lists.size() > 1 ? endPoint(lists.get(1)) : null;
        if (from == null || to == null) {
            reply.open("status_code").text("-1").close();
            reply.open("status_message").text("unknown end point").close();
            return;
        }
        int[] a = latLon(from);
        int[] b = latLon(to);
        String id = Routes.plan(a[0], a[1], b[0], b[1]);
        int distance = Routes.distance(id);
        int time = Routes.time(id);
        int[] box = Routes.box(id);
        Element settings = child(child(child(request, "route_request_header"), "route_preferences"),
                "route_settings");
        String vehicle = settings != null ? settings.getAttribute("route_vehicle") : "";
        reply.attr("route_id", id);
        reply.open("route_reply_header");
        reply.open("total_time").text(String.valueOf(time)).close();
        reply.open("average_speed_nbr").text(String.valueOf(time > 0 ? distance / (float) time : 0f)).close();
        reply.open("routing_vehicle").text(vehicle.length() != 0 ? vehicle : "passengercar").close();
        reply.open("boundingbox").attr("north_lat", box[0]).attr("south_lat", box[1]).attr("east_lon", box[2])
                .attr("west_lon", box[3]).close();
        reply.close();
        reply.open("route_origin");
        echoEndPoint(reply, from);
        reply.close();
        reply.open("route_destination");
        echoEndPoint(reply, to);
        reply.close();
        // No route items were asked for (route_items="false"): the list closes the reply empty.
        reply.open("route_items").close();
    }

    private static int[] latLon(Object point) {
        if (point instanceof Place) {
            return new int[] {((Place) point).lat, ((Place) point).lon};
        }
        return (int[]) point;
    }

    private void poiInfo(Element request, Xml reply) {
        String id = text(child(child(request, "search_item"), "itemid"));
        Place place = null;
        for (Place p : places) {
            if (p.id.equals(id)) {
                place = p;
            }
        }
        if (place == null) {
            reply.open("status_code").text("-1").close();
            reply.open("status_message").text("unknown item " + id).close();
            return;
        }
        List<String[]> fields = new ArrayList<String[]>();
        if (place.phone != null) {
            fields.add(new String[] {"phone_number", "Phone", place.phone});
        }
        if (place.city != null) {
            fields.add(new String[] {"text", "City", place.city.name});
        }
        reply.open("poi_item").attr("numberfields", fields.size());
        reply.open("category").text(place.category).close();
        reply.open("name").text(place.name).close();
        for (String[] f : fields) {
            reply.open("info_field").attr("info_type", f[0]);
            reply.open("label").text(f[1]).close();
            reply.open("value").text(f[2]).close();
            reply.close();
        }
        reply.close();
    }

    // ---------------------------------------------------------------------------------------

    private static double distance(int lat1, int lon1, int lat2, int lon2) {
        double dLat = (lat1 - lat2) / MC2_PER_DEGREE;
        double dLon = (lon1 - lon2) / MC2_PER_DEGREE * Math.cos(Math.toRadians(lat2 / MC2_PER_DEGREE));
        return dLat * dLat + dLon * dLon;
    }

    private static String checksum(String s) {
        return Integer.toHexString(s.hashCode());
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int intAttr(Element e, String name, int fallback) {
        return e.hasAttribute(name) ? parseInt(e.getAttribute(name), fallback) : fallback;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    /** A small writer for the reply: elements, escaped attributes and text, no whitespace. */
    private static final class Xml {
        private final StringBuilder out;
        private final List<String> open = new ArrayList<String>();
        private boolean tagOpen;

        Xml(StringBuilder out) {
            this.out = out;
        }

        Xml open(String name) {
            finishTag();
            out.append('<').append(name);
            open.add(name);
            tagOpen = true;
            return this;
        }

        Xml attr(String name, String value) {
            out.append(' ').append(name).append("=\"").append(escape(value == null ? "" : value)).append('"');
            return this;
        }

        Xml attr(String name, int value) {
            return attr(name, String.valueOf(value));
        }

        Xml text(String value) {
            finishTag();
            out.append(escape(value == null ? "" : value));
            return this;
        }

        Xml close() {
            String name = open.remove(open.size() - 1);
            if (tagOpen) {
                out.append("/>");
                tagOpen = false;
            } else {
                out.append("</").append(name).append('>');
            }
            return this;
        }

        private void finishTag() {
            if (tagOpen) {
                out.append('>');
                tagOpen = false;
            }
        }

        private static String escape(String s) {
            StringBuilder b = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&': b.append("&amp;"); break;
                    case '<': b.append("&lt;"); break;
                    case '>': b.append("&gt;"); break;
                    case '"': b.append("&quot;"); break;
                    case '\'': b.append("&apos;"); break;
                    default: b.append(c);
                }
            }
            return b.toString();
        }
    }
}
