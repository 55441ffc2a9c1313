package navserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map-data side of the navigation server: the answers to {@code POST /TMap}.
 * A request body is an 8-byte header followed by zero-terminated keys (one byte per char); the
 * reply body holds one record per key: the key, a zero byte, a big-endian 32-bit length and the
 * payload. Every answer is computed from its key:
 * <ul>
 * <li>{@code C...}/{@code c...}: the checksum (CRC-32, never 0) of the map description that the
 * same key with {@code D}/{@code d} names;</li>
 * <li>{@code DX-<language>-<name>} (day) and {@code dX-...} (night): a map description with a
 * base layer (id 0) and a route layer (id 1), eight zoom steps each, the feature types with
 * their colours for day or night, and a map name that names the language;</li>
 * <li>tile keys ({@code F G K M S T} and the hex digits of the packed request): the tile of the
 * requested layer, entry, step and position, in the requested stage. Entry 0 of the base layer
 * holds the features that lie in the tile, drawn from the server's cities and places: each city
 * an area around its centre, roads from each city to its places and to its two nearest cities,
 * each place a point. Lines and areas are cut at the tile's edges. The first stage (geometry)
 * gives the features, the second names them: a city's area by the city, a road by its two ends,
 * a point by its place. Entry 0 of the route layer holds the part of the route that the key
 * names (see {@link Routes}) that lies in the tile: a line through the route's corners, cut at
 * the tile's edges, unnamed; an unknown route's tiles are empty. Other layers and entries are
 * empty;</li>
 * <li>{@code B...}/{@code b...} (icons asked for by name): a blank 16x16 PNG.</li>
 * </ul>
 */
public final class MapData {

    /** Layer ids the map description offers: the base map and the route layer. */
    private static final int[] LAYERS = {0, 1};
    private static final String[] LAYER_NAMES = {"base", "route"};
    /** Number of zoom steps per layer; step k covers camera zooms above 4^k. */
    private static final int STEPS = 8;
    /** Step of the overview grid and its width in tiles. */
    private static final int BASE_LEVEL = 6;
    private static final int GRID_SIZE = 3;
    /** World units (2^32 per turn) per metre. */
    private static final double UNITS_PER_METRE = 107.17319;

    /** Language numbers as the client sends them (its languages' sort indexes). */
    private static final int[] LANGUAGE_NUMBERS = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 23, 25, 26, 27,
        29, 33, 35};
    private static final String[] LANGUAGE_CODES = {"en", "sv", "de", "da", "it", "nl", "es", "fr", "fi", "no",
        "pt", "en-US", "cs", "sl", "hu", "el", "pl", "ru", "tr", "zh"};

    /**
     * Feature types. A tile feature's type picks its template in the description (the fields it
     * has) and its style (how it is drawn); the client writes the names of point types 23 to 30
     * beside the points.
     */
    private static final int CITY = 0;
    private static final int ROAD = 1;
    private static final int ROUTE = 2;
    private static final int PLACE = 23;
    /** Colours by day and by night: city area, road, road outline, route, route outline. */
    private static final int[] DAY = {0xdcd0bc, 0xf7d774, 0xb59a52, 0x2f6fe0, 0x17387a};
    private static final int[] NIGHT = {0x3b4350, 0x8c7a3c, 0x0e1116, 0x4f9cff, 0x0e1116};
    /**
     * Line widths in the client's screen units; city areas are drawn in order 2, below roads (8),
     * and the route in order 10, above them.
     */
    private static final int ROAD_WIDTH = 8;
    private static final int ROUTE_WIDTH = 6;
    private static final int AREA_ORDER = 2;
    private static final int ROUTE_ORDER = 10;
    /** Icon of the places: the client asks for "b" + this + ".png". */
    private static final String PLACE_ICON = "place";
    /** A city area's radius: at most this many metres, and under half the way to the next city. */
    private static final double CITY_RADIUS = 2500;
    private static final int CITY_CORNERS = 12;
    /** A city area is in the tiles of the steps where its radius spans this many tile units. */
    private static final int MIN_AREA_UNITS = 4;

    /** The features in the order tiles list them: city areas, roads, places. */
    private final List<Feature> features = new ArrayList<Feature>();

    /** Builds the features from the server's cities and places. */
    public MapData(NavServer server) {
        List<NavServer.Area> cities = server.cities;
        List<int[]> links = new ArrayList<int[]>();
        for (int i = 0; i < cities.size(); i++) {
            NavServer.Area a = cities.get(i);
            int first = -1;
            int second = -1;
            for (int j = 0; j < cities.size(); j++) {
                if (j == i) {
                    continue;
                }
                double d = metres(a.lat, a.lon, cities.get(j).lat, cities.get(j).lon);
                if (first < 0 || d < metres(a.lat, a.lon, cities.get(first).lat, cities.get(first).lon)) {
                    second = first;
                    first = j;
                } else if (second < 0 || d < metres(a.lat, a.lon, cities.get(second).lat, cities.get(second).lon)) {
                    second = j;
                }
            }
            double radius = CITY_RADIUS;
            if (first >= 0) {
                radius = Math.min(radius, 0.45 * metres(a.lat, a.lon, cities.get(first).lat, cities.get(first).lon));
            }
            double[] area = new double[2 * CITY_CORNERS];
            double stretch = 1 / Math.cos(Math.toRadians(a.lat * 360.0 / 4294967296.0));
            for (int c = 0; c < CITY_CORNERS; c++) {
                // counter-clockwise in (latitude, longitude), as the client's triangulation wants
                double angle = 2 * Math.PI * c / CITY_CORNERS;
                area[2 * c] = a.lat + radius * UNITS_PER_METRE * Math.cos(angle);
                area[2 * c + 1] = a.lon + radius * UNITS_PER_METRE * stretch * Math.sin(angle);
            }
            features.add(new Feature(CITY, a.name, area, radius));
            for (int j : new int[] {first, second}) {
                int[] link = {Math.min(i, j), Math.max(i, j)};
                boolean known = j < 0;
                for (int[] l : links) {
                    known |= l[0] == link[0] && l[1] == link[1];
                }
                if (!known) {
                    links.add(link);
                }
            }
        }
        for (int[] l : links) {
            NavServer.Area a = cities.get(l[0]);
            NavServer.Area b = cities.get(l[1]);
            features.add(new Feature(ROAD, a.name + " - " + b.name, new double[] {a.lat, a.lon, b.lat, b.lon}, 0));
        }
        for (NavServer.Place p : server.places) {
            if (p.city != null) {
                features.add(new Feature(ROAD, p.city.name + " - " + p.name,
                        new double[] {p.city.lat, p.city.lon, p.lat, p.lon}, 0));
            }
        }
        for (NavServer.Place p : server.places) {
            features.add(new Feature(PLACE, p.name, new double[] {p.lat, p.lon}, 0));
        }
    }

    /** Answers one request body with the reply body: one record per key, in request order. */
    public byte[] answer(byte[] body) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int pos = 8;
        while (pos < body.length) {
            int end = pos;
            while (end < body.length && body[end] != 0) {
                end++;
            }
            String key = new String(body, pos, end - pos, StandardCharsets.ISO_8859_1);
            pos = end + 1;
            if (key.length() == 0) {
                continue;
            }
            byte[] payload = payload(key);
            byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
            reply.write(keyBytes, 0, keyBytes.length);
            reply.write(0);
            writeInt(reply, payload.length);
            reply.write(payload, 0, payload.length);
        }
        return reply.toByteArray();
    }

    private byte[] payload(String key) {
        switch (key.charAt(0)) {
            case 'C':
                return checksum("D" + key.substring(1));
            case 'c':
                return checksum("d" + key.substring(1));
            case 'D':
            case 'd':
                return description(key);
            case 'B':
            case 'b':
                return blankPng();
            case 'F':
            case 'G':
            case 'K':
            case 'M':
            case 'S':
            case 'T':
                return tile(key);
            default:
                return new byte[0];
        }
    }

    /** CRC-32 of the description the key names; 0 would make the client ask again, so 0 becomes 1. */
    private static byte[] checksum(String descriptionKey) {
        CRC32 crc = new CRC32();
        crc.update(description(descriptionKey));
        int value = (int) crc.getValue();
        if (value == 0) {
            value = 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, value);
        return out.toByteArray();
    }

    /**
     * The map description in the order Filter.parse reads it. The language is the number between
     * the first two dashes ("DX-1-javasouthend"); a key without one gets language 0.
     */
    static byte[] description(String key) {
        boolean night = key.charAt(0) == 'd';
        int language = 0;
        int first = key.indexOf('-');
        int second = first < 0 ? -1 : key.indexOf('-', first + 1);
        if (second > first + 1) {
            try {
                language = Integer.parseInt(key.substring(first + 1, second));
            } catch (NumberFormatException e) {
                language = 0;
            }
        }
        Out out = new Out();
        // map id: tile keys carry it, so day and night tiles are kept apart
        out.string(night ? "2" : "1");
        out.u8(LAYERS.length);
        for (int i = 0; i < LAYERS.length; i++) {
            // parameters of the generated step table (replaced by the explicit table below):
            // na, nb, nc, 1000 x factor, 1000 x blend, step count
            out.u16(1);
            out.u16(1);
            out.u16(0);
            out.u32(4000);
            out.u32(0);
            out.u8(STEPS);
            out.u8(LAYERS[i]);
            out.string(LAYER_NAMES[i]);
            // one entry, shown at every zoom (largest zoom 0x7fffffff) on every step (parent
            // 0xffffffff), kind 0, id = the layer id
            out.u16(1);
            out.u32(0x7fffffff);
            out.u8(0);
            out.u32(0xffffffff);
            out.u16(0);
            out.u32(LAYERS[i]);
        }
        templates(out);
        out.u8(0);      // timestamps
        styles(out, night);
        out.u16(0);     // extra table
        out.u32(night ? 0x20262e : 0xf2efe9);   // background colour
        out.u32(BASE_LEVEL);
        out.u32(GRID_SIZE);
        out.u32(0);
        blocks(out);
        out.u32(0);
        out.u32(0);
        for (int i = 0; i < LAYERS.length; i++) {
            out.u8(STEPS);
            for (int k = 0; k < STEPS; k++) {
                int unit = 1 << (2 * k);                  // metres per tile-local unit
                out.u32(tileSize(unit));
                out.u16(unit);
            }
        }
        out.utf("Stand-in map (" + languageCode(language) + (night ? ", night)" : ", day)"));
        blocks(out);
        out.u32(0);
        out.u32(LAYERS.length);
        for (int i = 0; i < LAYERS.length; i++) {
            // chunk header: length of what follows, layer id, label, tile age limit in minutes
            // (0 = never stale), then 13 flag bits: two unused, cache policy 0 (8 bits), one
            // unused, visible, enabled
            byte[] label = LAYER_NAMES[i].getBytes(StandardCharsets.ISO_8859_1);
            out.u32(4 + label.length + 1 + 4 + 2);
            out.u32(LAYERS[i]);
            out.string(LAYER_NAMES[i]);
            out.u32(0);
            out.u8(0x00);
            out.u8(0x18);
        }
        out.u32(night ? 0xe0e0e0 : 0x000000);   // label colour
        out.u32(0);
        out.u32(0);
        return out.toByteArray();
    }

    /** An empty table of feature-type blocks: block count 0, id capacity 0. */
    private static void blocks(Out out) {
        out.u32(0);
        out.u32(0);
    }

    /** A tile's size in world units at the step of that many metres per tile-local unit. */
    private static int tileSize(int unit) {
        return (int) (256 * unit * UNITS_PER_METRE);
    }

    /**
     * The feature-type templates: for each type up to PLACE, the fields its tile features carry.
     * An area's, a road's or the route's is an outline (argument type 2), a place's a point (type
     * 1); each is read with a body, written here empty: an outline of a 0-bit count, a point at
     * 0,0 in 1 bit.
     */
    private static void templates(Out out) {
        out.u16(PLACE + 1);
        for (int type = 0; type <= PLACE; type++) {
            out.u16(type);
            if (type == CITY || type == ROAD || type == ROUTE) {
                out.u8(1);
                out.bits(2, 3);     // argument type
                out.bits(0, 8);     // size, unused here
                out.bits(0, 4);
            } else if (type == PLACE) {
                out.u8(1);
                out.bits(1, 3);
                out.bits(0, 8);
                out.bits(1, 4);
                out.bits(0, 2);
            } else {
                out.u8(0);
            }
            out.align();
        }
    }

    /**
     * The shared argument pool and the styles. A style gives a type its draw kind (-2 area, -1
     * line, -3 point) and arguments from the pool, which the client tells apart by their size
     * field: 7 the colour, 10 a line's outline colour, 13 its width, 3 the draw order. A number
     * argument is a 3-bit type 0, the 8-bit size, a 5-bit bit width, two flag bits (not the
     * previous value, a single value) and the value; the place icon is a string argument.
     */
    private static void styles(Out out, boolean night) {
        int[] colours = night ? NIGHT : DAY;
        int[][] numbers = {
            {7, 24, colours[0]}, {3, 4, AREA_ORDER},
            {7, 24, colours[1]}, {10, 24, colours[2]}, {13, 8, ROAD_WIDTH},
            {7, 24, colours[3]}, {10, 24, colours[4]}, {13, 8, ROUTE_WIDTH}, {3, 4, ROUTE_ORDER},
        };
        int[][] styles = {{CITY, -2, 0, 1}, {ROAD, -1, 2, 3, 4}, {ROUTE, -1, 5, 6, 7, 8}, {PLACE, -3, numbers.length}};
        out.u16(numbers.length + 1);
        for (int[] n : numbers) {
            out.bits(0, 3);
            out.bits(n[0], 8);
            out.bits(n[1], 5);
            out.bits(0, 2);
            out.bits(n[2], n[1]);
        }
        out.bits(3, 3);
        out.bits(0, 8);
        out.bits(0, 1);     // one string, from the next whole byte
        out.align();
        out.utf(PLACE_ICON);
        out.align();
        out.u16(PLACE + 1);
        for (int type = 0; type <= PLACE; type++) {
            out.u16(type);
            int[] style = null;
            for (int[] st : styles) {
                if (st[0] == type) {
                    style = st;
                }
            }
            if (style == null) {
                out.u8(0);
                continue;
            }
            out.u8(1);
            out.u16(style[1]);
            out.u8(style.length - 2);
            for (int i = 2; i < style.length; i++) {
                out.u16(style[i]);
            }
        }
    }

    /**
     * A tile as MapLayer.load reads it: an empty name string, then for the first stage ('F', 'G',
     * 'K') a 31-bit feature count and the features, for the second stage the name table; then,
     * from a whole byte, the 16-bit mask of entries the tile lacks (none). There is no level
     * field, so both stages keep the same default level.
     * <p>A feature is a 0 bit (its type follows rather than repeating the previous one's), the
     * 8-bit type and its template's field: a point as a 4-bit width w and x, y in w-bit two's
     * complement; an outline as a 4-bit width c, the c-bit point count, a 4-bit width and the
     * first point, two 4-bit widths and each next point's x and y steps. Positions are tile units
     * from the tile's origin.
     * <p>The name table: 4-bit widths n (names) and i (features), the i-bit feature count, the
     * i-bit count of named features, the n-bit name count, a feature index and a name index for
     * each named feature, then from a whole byte the names, UTF-8 with a zero byte each.
     */
    byte[] tile(String key) {
        boolean geometry = key.charAt(0) == 'F' || key.charAt(0) == 'G' || key.charAt(0) == 'K';
        List<String> names = new ArrayList<String>();
        List<int[]> shapes = shapes(key, names);
        Out out = new Out();
        out.string("");
        if (geometry) {
            out.bits(shapes.size(), 31);
            for (int[] shape : shapes) {
                out.bits(0, 1);
                out.bits(shape[0], 8);
                int n = (shape.length - 1) / 2;
                if (shape[0] != PLACE) {
                    int countBits = width(n) - 1;
                    out.bits(countBits, 4);
                    out.bits(n, countBits);
                }
                int first = Math.max(width(shape[1]), width(shape[2]));
                out.bits(first, 4);
                out.bits(shape[1], first);
                out.bits(shape[2], first);
                if (shape[0] != PLACE) {
                    int dx = 1;
                    int dy = 1;
                    for (int i = 3; i < shape.length; i += 2) {
                        dx = Math.max(dx, width(shape[i] - shape[i - 2]));
                        dy = Math.max(dy, width(shape[i + 1] - shape[i - 1]));
                    }
                    out.bits(dx, 4);
                    out.bits(dy, 4);
                    for (int i = 3; i < shape.length; i += 2) {
                        out.bits(shape[i] - shape[i - 2], dx);
                        out.bits(shape[i + 1] - shape[i - 1], dy);
                    }
                }
            }
        } else {
            List<String> table = new ArrayList<String>();
            int named = 0;
            for (String name : names) {
                if (name != null) {
                    named++;
                    if (!table.contains(name)) {
                        table.add(name);
                    }
                }
            }
            int nameBits = width(table.size()) - 1;
            int indexBits = width(names.size()) - 1;
            out.bits(nameBits, 4);
            out.bits(indexBits, 4);
            out.bits(names.size(), indexBits);
            out.bits(named, indexBits);
            out.bits(table.size(), nameBits);
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i) != null) {
                    out.bits(i, indexBits);
                    out.bits(table.indexOf(names.get(i)), nameBits);
                }
            }
            out.align();
            for (String name : table) {
                out.utf(name);
            }
        }
        out.align();
        out.u16(0);
        return out.toByteArray();
    }

    /**
     * The features in the tile the key names, each as its type and its points in tile units, and
     * their names (null for the route) in the same order. The key packs, in hex after its letter:
     * map (16 bits), layer, entry, language, step (8 bits each), tile x and y (32 bits each, x
     * along the latitude), and on the route layer the route's id, its two hex numbers in 32 bits
     * each. Tile (x, y) of a step covers the world units from x and y times the step's tile size;
     * its origin is that corner rounded down to a whole tile unit, as the client places it.
     */
    private List<int[]> shapes(String key, List<String> names) {
        List<int[]> shapes = new ArrayList<int[]>();
        List<Feature> features = this.features;
        if (key.length() >= 45 && key.startsWith("0100", 5)) {
            double[] corners = Routes.corners(Integer.toHexString((int) Long.parseLong(key.substring(29, 37), 16))
                    + "_" + Integer.toHexString((int) Long.parseLong(key.substring(37, 45), 16)));
            features = new ArrayList<Feature>();
            if (corners != null) {
                features.add(new Feature(ROUTE, null, corners, 0));
            }
        } else if (key.length() < 29 || !key.startsWith("0000", 5)) {
            return shapes;
        }
        int step = Integer.parseInt(key.substring(11, 13), 16);
        if (step >= STEPS) {
            return shapes;
        }
        int unit = 1 << (2 * step);
        long size = tileSize(unit);
        int scale = (int) (unit * 107.17319F);
        long x0 = size * (int) Long.parseLong(key.substring(13, 21), 16);
        long y0 = size * (int) Long.parseLong(key.substring(21, 29), 16);
        long[] origin = {scale * (x0 / scale), scale * (y0 / scale)};
        double[] box = {x0, x0 + size, y0, y0 + size};
        for (Feature f : features) {
            double[] points = f.points;
            if (f.type == PLACE) {
                if (points[0] < box[0] || points[0] >= box[1] || points[1] < box[2] || points[1] >= box[3]) {
                    continue;
                }
            } else if (f.type == CITY && f.radius < MIN_AREA_UNITS * unit) {
                continue;
            } else {
                points = clip(points, f.type == CITY, box);
            }
            int[] shape = new int[1 + points.length];
            int length = 1;
            for (int i = 0; i < points.length; i += 2) {
                int x = (int) Math.round((points[i] - origin[0]) / scale);
                int y = (int) Math.round((points[i + 1] - origin[1]) / scale);
                if (length == 1 || x != shape[length - 2] || y != shape[length - 1]) {
                    shape[length++] = x;
                    shape[length++] = y;
                }
            }
            if (f.type == CITY && length > 3 && shape[1] == shape[length - 2] && shape[2] == shape[length - 1]) {
                length -= 2;
            }
            int corners = (length - 1) / 2;
            if (corners >= (f.type == CITY ? 3 : f.type == PLACE ? 1 : 2)) {
                shape[0] = f.type;
                int[] kept = new int[length];
                System.arraycopy(shape, 0, kept, 0, length);
                shapes.add(kept);
                names.add(f.name);
            }
        }
        return shapes;
    }

    /**
     * The part of a line (or of a convex area, when closed) inside box {x min, x max, y min, y
     * max}: cut at each of the box's four sides in turn (Sutherland-Hodgman).
     */
    private static double[] clip(double[] points, boolean closed, double[] box) {
        for (int side = 0; side < 4 && points.length > 0; side++) {
            int axis = side >> 1;
            double sign = (side & 1) == 0 ? 1 : -1;
            int n = points.length / 2;
            double[] kept = new double[4 * n];
            int count = 0;
            for (int i = 0; i < n; i++) {
                int prev = closed ? (i + n - 1) % n : i - 1;
                boolean in = sign * (points[2 * i + axis] - box[side]) >= 0;
                if (prev >= 0 && in != sign * (points[2 * prev + axis] - box[side]) >= 0) {
                    double t = (box[side] - points[2 * prev + axis]) / (points[2 * i + axis] - points[2 * prev + axis]);
                    kept[count++] = points[2 * prev] + t * (points[2 * i] - points[2 * prev]);
                    kept[count++] = points[2 * prev + 1] + t * (points[2 * i + 1] - points[2 * prev + 1]);
                }
                if (in) {
                    kept[count++] = points[2 * i];
                    kept[count++] = points[2 * i + 1];
                }
            }
            double[] next = new double[count];
            System.arraycopy(kept, 0, next, 0, count);
            points = next;
        }
        return points;
    }

    /** The bits a two's complement value needs, at least 1; for a count, one more than it needs. */
    private static int width(int value) {
        return 33 - Integer.numberOfLeadingZeros(value < 0 ? ~value : value);
    }

    /** Metres between two MC2 positions, on a flat earth around the first. */
    private static double metres(int lat1, int lon1, int lat2, int lon2) {
        double dLat = (lat2 - lat1) / UNITS_PER_METRE;
        double dLon = (lon2 - lon1) / UNITS_PER_METRE * Math.cos(Math.toRadians(lat1 * 360.0 / 4294967296.0));
        return Math.sqrt(dLat * dLat + dLon * dLon);
    }

    private static String languageCode(int number) {
        for (int i = 0; i < LANGUAGE_NUMBERS.length; i++) {
            if (LANGUAGE_NUMBERS[i] == number) {
                return LANGUAGE_CODES[i];
            }
        }
        return "language " + number;
    }

    private static byte[] blankPng() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** A feature in world units: x the latitude, y the longitude, as MC2. */
    private static final class Feature {
        final int type;
        final String name;
        /** x, y pairs: a point, a road's two ends or an area's corners. */
        final double[] points;
        /** An area's radius in metres. */
        final double radius;

        Feature(int type, String name, double[] points, double radius) {
            this.type = type;
            this.name = name;
            this.points = points;
            this.radius = radius;
        }
    }

    /** Writer for the description and tile layouts: bits most significant first, big-endian. */
    private static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /** The bits of the byte being filled, and how many. */
        private int pending;
        private int pendingBits;

        /** The low count bits of value. */
        void bits(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                pending = pending << 1 | (value >>> i & 1);
                if (++pendingBits == 8) {
                    bytes.write(pending);
                    pending = 0;
                    pendingBits = 0;
                }
            }
        }

        /** Fills the byte being filled with zero bits, as the reader skips them. */
        void align() {
            if (pendingBits > 0) {
                bits(0, 8 - pendingBits);
            }
        }

        void u8(int value) {
            bits(value, 8);
        }

        void u16(int value) {
            bits(value, 16);
        }

        void u32(int value) {
            bits(value, 32);
        }

        /** One byte per char, then a zero byte. */
        void string(String text) {
            for (int i = 0; i < text.length(); i++) {
                u8(text.charAt(i));
            }
            u8(0);
        }

        /** UTF-8, then a zero byte. */
        void utf(String text) {
            for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
                u8(b);
            }
            u8(0);
        }

        byte[] toByteArray() {
            align();
            return bytes.toByteArray();
        }
    }
}
