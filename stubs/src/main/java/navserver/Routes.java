package navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the navigation server's route planner (the route side of the server the client
 * talks to). A route between two points is computed from them: a leg along the meridian of the
 * start to the latitude of the destination, then a leg along that parallel to the destination
 * (one leg when the points share a latitude or a longitude). It is kept under its id and written
 * as the binary route that GET /navigatorroute.bin returns, in the format the client's
 * RouteFileParser reads (described there).
 *
 * Coordinates are MC2 integers (2^32 units per 360 degrees). The maneuver kinds this stand-in
 * uses: 14 start (no announcement), 12 turn left, 13 turn right, 27 destination.
 */
public final class Routes {

    private static final double EARTH_RADIUS = 6378137.0;
    private static final double UNITS_PER_RADIAN = 4294967296.0 / (2 * Math.PI);
    /** Longest step between two points of a leg, in metres. */
    private static final double STEP = 500.0;
    /** Points of a layer stay within this many metres of its origin (the client reads shorts). */
    private static final int LAYER_REACH = 15000;

    private static final int KIND_START = 14;
    private static final int KIND_LEFT = 12;
    private static final int KIND_RIGHT = 13;
    private static final int KIND_DESTINATION = 27;

    private static final int ORIGIN = 1;
    private static final int SCALE = 2;
    private static final int SEGMENT_MARKER = 3;
    private static final int TDL_END = 5;
    private static final int NAV_POINT = 6;

    /** A speed-camera zone: type 10 in bits 5-9, and bit 13 set. */
    private static final int SPEED_CAMERA_FLAGS = (10 << 5) | (1 << 13);

    private static final Map<String, Plan> plans = new HashMap<String, Plan>();
    private static int counter;

    private Routes() {
    }

    /** One leg: a straight line from one maneuver to the next, at one speed. */
    private static final class Leg {
        double fromLat, fromLon, toLat, toLon;   // radians
        String road;
        int speed;                               // km/h
        int length;                              // m
        int time;                                // s
    }

    private static final class Maneuver {
        int kind;
        double lat, lon;                         // radians
        String road;
        int distance;                            // m to the destination
        int time;                                // s to the destination
    }

    private static final class Plan {
        int fromLat, fromLon, toLat, toLon;      // MC2
        List<Leg> legs = new ArrayList<Leg>();
        List<Maneuver> maneuvers = new ArrayList<Maneuver>();
        int distance;
        int time;
    }

    /** Computes a route between the two points, keeps it and returns its id ("hex_hex"). */
    public static synchronized String plan(int fromLat, int fromLon, int toLat, int toLon) {
        Plan plan = new Plan();
        plan.fromLat = fromLat;
        plan.fromLon = fromLon;
        plan.toLat = toLat;
        plan.toLon = toLon;
        double lat0 = fromLat / UNITS_PER_RADIAN, lon0 = fromLon / UNITS_PER_RADIAN;
        double lat1 = toLat / UNITS_PER_RADIAN, lon1 = toLon / UNITS_PER_RADIAN;
        double northSouth = Math.abs(lat1 - lat0) * EARTH_RADIUS;
        double eastWest = Math.abs(lon1 - lon0) * EARTH_RADIUS * Math.cos(lat1);
        if (northSouth >= 1 && eastWest >= 1) {
            addLeg(plan, lat0, lon0, lat1, lon0, lat1 > lat0 ? "North Street" : "South Street");
            addLeg(plan, lat1, lon0, lat1, lon1, lon1 > lon0 ? "East Street" : "West Street");
        } else if (northSouth >= 1) {
            addLeg(plan, lat0, lon0, lat1, lon1, lat1 > lat0 ? "North Street" : "South Street");
        } else {
            addLeg(plan, lat0, lon0, lat1, lon1, lon1 > lon0 ? "East Street" : "West Street");
        }
        for (Leg leg : plan.legs) {
            plan.distance += leg.length;
            plan.time += leg.time;
        }
        // One maneuver where each leg begins, and the destination.
        int distance = plan.distance, time = plan.time;
        for (int i = 0; i < plan.legs.size(); i++) {
            Leg leg = plan.legs.get(i);
            Maneuver m = new Maneuver();
            m.kind = i == 0 ? KIND_START : turn(plan.legs.get(i - 1), leg);
            m.lat = leg.fromLat;
            m.lon = leg.fromLon;
            m.road = leg.road;
            m.distance = distance;
            m.time = time;
            plan.maneuvers.add(m);
            distance -= leg.length;
            time -= leg.time;
        }
        Leg last = plan.legs.get(plan.legs.size() - 1);
        Maneuver end = new Maneuver();
        end.kind = KIND_DESTINATION;
        end.lat = last.toLat;
        end.lon = last.toLon;
        end.road = last.road;
        plan.maneuvers.add(end);
        String id = Integer.toHexString(++counter) + "_"
                + Integer.toHexString((fromLat ^ toLon ^ (fromLon * 31) ^ (toLat * 17)) & 0x7fffffff);
        plans.put(id, plan);
        return id;
    }

    /** The route as the binary route file, or null for an unknown id. */
    public static synchronized byte[] file(String id) {
        Plan plan = plans.get(id);
        if (plan == null) {
            return null;
        }
        try {
            return write(plan);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Length of the route in metres, or -1 for an unknown id. */
    public static synchronized int distance(String id) {
        Plan plan = plans.get(id);
        return plan == null ? -1 : plan.distance;
    }

    /** Driving time of the route in seconds, or -1 for an unknown id. */
    public static synchronized int time(String id) {
        Plan plan = plans.get(id);
        return plan == null ? -1 : plan.time;
    }

    /** The route's bounding box {north_lat, south_lat, east_lon, west_lon} (MC2), or null. */
    public static synchronized int[] box(String id) {
        Plan plan = plans.get(id);
        if (plan == null) {
            return null;
        }
        return new int[] {Math.max(plan.fromLat, plan.toLat), Math.min(plan.fromLat, plan.toLat),
                Math.max(plan.fromLon, plan.toLon), Math.min(plan.fromLon, plan.toLon)};
    }

    /**
     * The route's corners {lat, lon, lat, lon, ...} (MC2): where each leg begins, and the
     * destination; null for an unknown id.
     */
    public static synchronized double[] corners(String id) {
        Plan plan = plans.get(id);
        if (plan == null) {
            return null;
        }
        double[] corners = new double[2 * plan.maneuvers.size()];
        for (int i = 0; i < plan.maneuvers.size(); i++) {
            corners[2 * i] = plan.maneuvers.get(i).lat * UNITS_PER_RADIAN;
            corners[2 * i + 1] = plan.maneuvers.get(i).lon * UNITS_PER_RADIAN;
        }
        return corners;
    }

    private static void addLeg(Plan plan, double fromLat, double fromLon, double toLat, double toLon, String road) {
        Leg leg = new Leg();
        leg.fromLat = fromLat;
        leg.fromLon = fromLon;
        leg.toLat = toLat;
        leg.toLon = toLon;
        leg.road = road;
        leg.length = (int) Math.round(metres(fromLat, fromLon, toLat, toLon));
        leg.speed = leg.length < 2000 ? 30 : leg.length < 20000 ? 50 : 90;
        leg.time = (int) Math.round(leg.length * 3.6 / leg.speed);
        plan.legs.add(leg);
    }

    private static double metres(double fromLat, double fromLon, double toLat, double toLon) {
        double dy = (toLat - fromLat) * EARTH_RADIUS;
        double dx = (toLon - fromLon) * EARTH_RADIUS * Math.cos((fromLat + toLat) / 2);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Left or right, from the bearings of the two legs. */
    private static int turn(Leg in, Leg out) {
        double a = bearing(in), b = bearing(out);
        double d = b - a;
        while (d < 0) {
            d += 2 * Math.PI;
        }
        return d < Math.PI ? KIND_RIGHT : KIND_LEFT;
    }

    private static double bearing(Leg leg) {
        double dy = leg.toLat - leg.fromLat;
        double dx = (leg.toLon - leg.fromLon) * Math.cos(leg.fromLat);
        return Math.atan2(dx, dy);
    }

    // ---- the binary route file ----

    /** A layer: a local frame in metres, x east and y north of its origin. */
    private static final class Layer {
        final int offsetX, offsetY;
        final double scale;                      // metres per radian of longitude
        final int scaleInt, scaleFraction;

        Layer(double lat, double lon) {
            double s = EARTH_RADIUS * Math.cos(lat);
            scaleInt = (int) Math.floor(s);
            scaleFraction = (int) Math.floor((s - scaleInt) * 65536.0);
            scale = scaleInt + scaleFraction / 65536.0;
            offsetX = (int) Math.round(lon * scale);
            offsetY = (int) Math.round(lat * EARTH_RADIUS);
        }

        int x(double lon) {
            return (int) Math.round(lon * scale - offsetX);
        }

        int y(double lat) {
            return (int) Math.round(lat * EARTH_RADIUS - offsetY);
        }

        boolean reaches(double lat, double lon) {
            return Math.abs(x(lon)) <= LAYER_REACH && Math.abs(y(lat)) <= LAYER_REACH;
        }
    }

    /** Writes the record stream, keeping the current layer and an unfinished segment marker. */
    private static final class RecordWriter {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        Layer layer;
        double lastLat, lastLon;
        int speed;
        double[] pending;                        // first point of an unfinished segment marker

        void origin(double lat, double lon) throws IOException {
            Layer next = new Layer(lat, lon);
            writeLayer(out, next, next.x(lastLon), next.y(lastLat));
            layer = next;
        }

        void point(double lat, double lon) throws IOException {
            if (!layer.reaches(lat, lon)) {
                finish();
                origin(lat, lon);
            }
            if (pending == null) {
                pending = new double[] {lat, lon};
            } else {
                marker(pending[0], pending[1], lat, lon);
                pending = null;
            }
            lastLat = lat;
            lastLon = lon;
        }

        /** Completes an unfinished segment marker by repeating its point. */
        void finish() throws IOException {
            if (pending != null) {
                marker(pending[0], pending[1], pending[0], pending[1]);
                pending = null;
            }
        }

        void marker(double lat1, double lon1, double lat2, double lon2) throws IOException {
            out.writeShort(SEGMENT_MARKER);
            out.writeShort(layer.x(lon1));
            out.writeShort(layer.y(lat1));
            out.writeShort(layer.x(lon2));
            out.writeShort(layer.y(lat2));
            out.writeByte(0);
            out.writeByte(speed);
        }

        void remaining(int distance, int time) throws IOException {
            finish();
            out.writeShort(TDL_END);
            out.writeShort(0);
            out.writeInt(distance);
            out.writeInt(time);
        }

        void navPoint(double lat, double lon, int index) throws IOException {
            finish();
            if (!layer.reaches(lat, lon)) {
                origin(lat, lon);
            }
            out.writeShort(NAV_POINT);
            out.writeByte(0);
            out.writeByte(speed);
            out.writeShort(layer.x(lon));
            out.writeShort(layer.y(lat));
            out.writeShort(index);
            out.writeShort(0);
            lastLat = lat;
            lastLon = lon;
        }
    }

    /** An origin record and its scale record: 24 bytes. */
    private static void writeLayer(DataOutputStream out, Layer layer, int startX, int startY) throws IOException {
        out.writeShort(ORIGIN);
        out.writeInt(layer.offsetX);
        out.writeInt(layer.offsetY);
        out.writeShort(SCALE);
        out.writeShort(startX);
        out.writeShort(startY);
        out.writeShort(layer.scaleFraction);
        out.writeInt(layer.scaleInt);
        out.writeShort(0);
    }

    private static byte[] write(Plan plan) throws IOException {
        Maneuver start = plan.maneuvers.get(0);
        RecordWriter records = new RecordWriter();
        Layer first = new Layer(start.lat, start.lon);
        records.layer = first;
        records.lastLat = start.lat;
        records.lastLon = start.lon;
        records.speed = plan.legs.get(0).speed;
        records.navPoint(start.lat, start.lon, 0);
        for (int i = 0; i < plan.legs.size(); i++) {
            Leg leg = plan.legs.get(i);
            records.speed = leg.speed;
            int steps = Math.max(1, (int) Math.ceil(leg.length / STEP));
            for (int s = 1; s <= steps; s++) {
                double f = (double) s / steps;
                records.point(leg.fromLat + (leg.toLat - leg.fromLat) * f, leg.fromLon + (leg.toLon - leg.fromLon) * f);
            }
            Maneuver next = plan.maneuvers.get(i + 1);
            records.remaining(next.distance, next.time);
            if (i + 1 < plan.legs.size()) {
                records.speed = plan.legs.get(i + 1).speed;
            }
            records.navPoint(next.lat, next.lon, i + 1);
        }
        byte[] stream = records.bytes.toByteArray();

        List<int[]> zones = new ArrayList<int[]>();
        // A speed camera halfway along the last leg, when it is long enough to hold one.
        Leg last = plan.legs.get(plan.legs.size() - 1);
        if (last.length >= 400) {
            int destination = plan.maneuvers.size() - 1;
            zones.add(new int[] {destination, last.length / 2 + 100, destination, last.length / 2 - 100,
                    SPEED_CAMERA_FLAGS});
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(11);
        out.writeShort(plan.maneuvers.size());
        out.writeShort(0);                       // road-name count: none
        out.writeShort(zones.size());
        out.writeInt(stream.length);
        writeLayer(out, first, 0, 0);
        out.write(stream);
        for (int i = 0; i < plan.maneuvers.size(); i++) {
            Maneuver m = plan.maneuvers.get(i);
            out.writeByte(m.kind);
            out.writeByte(0);
            out.writeByte(1);
            out.writeByte(0);
            out.writeInt((int) Math.round(m.lat * UNITS_PER_RADIAN));
            out.writeInt((int) Math.round(m.lon * UNITS_PER_RADIAN));
            out.writeInt(m.distance);
            out.writeInt(m.time);
            out.writeUTF(m.road);
        }
        for (int[] zone : zones) {
            out.writeShort(zone[0]);
            out.writeInt(zone[1]);
            out.writeShort(zone[2]);
            out.writeInt(zone[3]);
            out.writeShort(zone[4]);
            out.writeUTF("Speed camera");
        }
        return file.toByteArray();
    }
}
