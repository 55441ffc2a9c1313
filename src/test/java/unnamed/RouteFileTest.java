/*
 * Builds binary route files, either from navserver.Routes for a planned two-leg route or byte by
 * byte with DataOutputStream, and loads each into a fresh Route. ReadsBack checks the loaded
 * maneuvers, their links, the leg lengths, the totals and the speed-camera zone against the
 * planner's own figures. Walk steps a PathCursor from start to end, counting layer changes and
 * checking heading, remaining metres and seconds, and distance walked. RoadNames drives a Position
 * over a hand-made one-maneuver file, and Refused loads empty, foreign and truncated files that
 * must throw. Each check runs inside the started program through InProgram.run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The binary route (GET /navigatorroute.bin) as Route loads it and Position/PathCursor walk it;
 * the stand-in server's route planner writes it. The checks run in the started program (the
 * maneuvers' texts come from its strings).
 */
public class RouteFileTest {

    /**
     * 2^32 units to 360 degrees: about 11930464.7 units per degree.
     */
    private static final double UNITS_PER_DEGREE = 4294967296.0 / 360;

    /**
     * Rounds to the nearest unit. For example, 59.30 degrees gives 707476557; the degrees used
     * here stay far below the 180 where the long would no longer fit an int.
     */
    private static int mc2(double degrees) {
        return (int) Math.round(degrees * UNITS_PER_DEGREE);
    }

    /** North along 18.00 E, then west along 59.50 N: about 22 km and 17 km, more than one layer. */
    private static String plan() {
        // Start at 59.30 N 18.00 E, end at 59.50 N 17.70 E; the returned id selects the same route
        // for Routes.file, distance and time.
        return navserver.Routes.plan(mc2(59.30), mc2(18.00), mc2(59.50), mc2(17.70));
    }

    /**
     * A route built with no end points, filled only from the stream; load's exceptions reach the
     * caller.
     */
    private static Route load(byte[] file) throws Exception {
        Route route = new Route(null, null);
        route.load(new ByteArrayInputStream(file));
        return route;
    }

    @Test
    public void routeReadsBackItsManeuversLegsTotalsAndZones() throws Exception {
        InProgram.run(ReadsBack.class);
    }

    @Test
    public void walkFollowsTheLegsAcrossLayersToTheDestination() throws Exception {
        InProgram.run(Walk.class);
    }

    /**
     * JUnit fails the test if it runs past 60000 ms.
     */
    @Test(timeout = 60000)
    public void roadNameRecordsNameTheRoadAndUnknownRecordsAreSkipped() throws Exception {
        InProgram.run(RoadNames.class);
    }

    @Test
    public void truncatedOrForeignFileIsRefused() throws Exception {
        InProgram.run(Refused.class);
    }

    public static final class ReadsBack extends InProgram.Check {
        void check() throws Exception {
            String id = plan();
            Route route = load(navserver.Routes.file(id));
            assertEquals(navserver.Routes.distance(id), route.getDistance());
            assertEquals(navserver.Routes.time(id), route.getDuration());
            // Start, turn and end: one maneuver for each leg's beginning, plus one at the
            // destination.
            assertEquals(3, route.segments.size());
            TileInfo start = (TileInfo) route.segments.elementAt(0);
            TileInfo turn = route.getSecondSegment();
            TileInfo end = turn.next;
            assertEquals(14, start.kind);
            assertEquals(12, turn.kind);
            assertEquals(27, end.kind);
            assertEquals("North Street", start.label);
            assertEquals("West Street", turn.label);
            assertSame(start, turn.prev);
            assertNull(end.next);
            assertEquals(0, end.distance);
            // distance counts the metres still to go, so the drop between start and turn is the
            // first leg; for example, 39000 and 17000 give 22000.
            assertEquals("metres of the leg before the turn", start.distance - turn.distance, turn.length);
            // end.distance is 0, so the second leg is all of the turn's remaining metres.
            assertEquals(turn.distance, end.length);
            // The turn lies where the legs meet: 59.50 N on the start's meridian, 18.00 E.
            assertEquals(mc2(59.50), turn.latitude, 2);
            assertEquals(mc2(18.00), turn.longitude, 2);
            // the speed camera on the last leg: 100 m either side of its middle
            assertEquals(1, route.zones.size());
            RouteEntry zone = (RouteEntry) route.zones.elementAt(0);
            assertTrue(zone.express);
            assertFalse(zone.regular);
            // Both ends of the zone are on maneuver 2, the last leg's.
            assertEquals(2, zone.firstManeuver);
            assertEquals(2, zone.lastManeuver);
            // Counted like distance, so the first end is the larger; a 17000 m leg gives 8600 and
            // 8400.
            assertEquals(end.length / 2 + 100, zone.firstDistance);
            assertEquals(end.length / 2 - 100, zone.lastDistance);
            assertTrue(route.loaded);
        }
    }

    public static final class Walk extends InProgram.Check {
        void check() throws Exception {
            Route route = load(navserver.Routes.file(plan()));
            TileInfo turn = route.getSecondSegment();
            PathCursor cursor = route.newCursor();
            MiniMapLayer layer = cursor.header;
            // The cursor's first header counts as layer one.
            int layers = 1;
            double walked = 0;
            int remainingAtTurn = -1;
            int secondsAtTurn = -1;
            double walkedAtTurn = -1;
            int x = 0;
            int y = 0;
            while (true) {
                // Advance first, then stop if no point is left, so the final advance adds no
                // metres.
                cursor.advance(true);
                if (!cursor.hasNext()) {
                    break;
                }
                walked += cursor.stepMeters;
                // Headers are compared by identity; each new layer object counts once.
                if (cursor.header != layer) {
                    layer = cursor.header;
                    layers++;
                }
                // Only the first marked point is kept; later ones fail the remainingAtTurn < 0
                // test.
                if (cursor.isMarked() && remainingAtTurn < 0) {
                    remainingAtTurn = cursor.metresToEnd;
                    secondsAtTurn = cursor.secondsToEnd;
                }
                // Zero-metre steps are not checked. Heading 0 is north and 3π/2 is west;
                // walkedAtTurn is set only after this check, so the step that reaches the turn is
                // still expected to head north.
                if (cursor.stepMeters > 0) {
                    double expected = walkedAtTurn < 0 ? 0 : 3 * Math.PI / 2;
                    assertEquals("heading at " + (int) walked + " m", expected, cursor.heading, 0.01);
                }
                if (cursor.isSpecial() && cursor.tile == turn) {
                    walkedAtTurn = walked;
                }
                // Kept from the last step that had a next point, which is the destination.
                x = cursor.getX();
                y = cursor.getY();
            }
            assertEquals(3, layers);
            assertEquals("TDL end before the turn: metres to go from there", turn.distance, remainingAtTurn);
            assertEquals("and seconds", turn.time, secondsAtTurn);
            // Within half a percent: a 22000 m leg allows ±110 m.
            assertEquals(turn.length, walkedAtTurn, 0.005 * turn.length);
            assertEquals(route.getDistance(), walked, 0.005 * route.getDistance());
            assertEquals("longitude at the end", mc2(17.70), x, 200);
            assertEquals("latitude at the end", mc2(59.50), y, 200);
        }
    }

    public static final class RoadNames extends InProgram.Check {
        void check() throws Exception {
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(records);
            // Each record written here is a two-byte kind and ten bytes of data, so the five
            // records take 60 bytes; kind 9 is passed over by that same length.
            out.writeShort(7);                      // road name: speed 70, at (0,100), name 0
            out.writeByte(0);
            out.writeByte(70);
            out.writeShort(0);
            out.writeShort(100);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(9);                      // a kind this client does not know
            out.write(new byte[10]);
            out.writeShort(3);                      // segment marker: (0,200), (0,300), speed 90
            out.writeShort(0);
            out.writeShort(200);
            out.writeShort(0);
            out.writeShort(300);
            out.writeByte(0);
            out.writeByte(90);
            out.writeShort(6);                      // nav point: speed 90, at (0,400), maneuver 0
            out.writeByte(0);
            out.writeByte(90);
            out.writeShort(0);
            out.writeShort(400);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(5);                      // TDL end: 0 m and 0 s to go
            out.write(new byte[10]);

            // The header goes in a second buffer because it holds records.size(), 60, which is
            // only known once the records are written.
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            out = new DataOutputStream(file);
            out.writeShort(11);
            out.writeShort(1);
            out.writeShort(1);
            out.writeShort(0);
            out.writeInt(records.size());
            out.writeShort(1);                      // the first layer: origin and scale
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort(2);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeInt(6378137);
            out.writeShort(0);
            // The records sit between the first layer and the maneuver table.
            records.writeTo(out);
            out.writeByte(27);                      // maneuver 0
            out.writeByte(0);
            out.writeByte(1);
            out.writeByte(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeUTF("End Road");
            // Entry 0 of the road names, which the first record's name 0 refers to.
            out.writeUTF("Ring Road");              // road name 0

            // a route of this one maneuver
            Route route = load(file.toByteArray());
            // One maneuver in the table gives one segment.
            assertEquals(1, route.segments.size());
            // A new position starts on the road-name record: its name, its speed of 70 and its y
            // of 100.
            Position position = route.newPosition();
            assertEquals("Ring Road", position.name);
            assertEquals(70, position.getSpeed());
            assertEquals(100, position.dy);
            // The segment marker's first point; its second point comes with the next advance.
            position.advance(false);
            assertEquals(200, position.dy);
            assertEquals("Ring Road", position.name);
            position.advance(false);
            assertEquals(300, position.dy);
            // The marker's speed of 90 holds from here on.
            assertEquals(90, position.getSpeed());
            position.advance(false);
            // The nav point sits on maneuver 0 and takes its label as its name.
            assertTrue(position.isSpecial());
            assertEquals(27, position.tile.kind);
            assertEquals("End Road", position.name);
            // The TDL end leaves no point after it.
            position.advance(false);
            assertFalse(position.hasNext());
            // past the end (after a TDL end) there is no navigation point to find
            position.advanceFully();
            assertFalse(position.hasNext());
        }
    }

    public static final class Refused extends InProgram.Check {
        void check() throws Exception {
            // One complete file, cut into pieces below.
            byte[] whole = navserver.Routes.file(plan());
            byte[][] files = {
                new byte[0],
                "<html><body>Not Found</body></html>".getBytes("US-ASCII"),
                cut(whole, 100),
                cut(whole, whole.length - 3),
            };
            // fail throws AssertionError, which catch (Exception) does not catch, so any file that
            // loads fails the test.
            for (int i = 0; i < files.length; i++) {
                Route route = new Route(null, null);
                try {
                    route.load(new ByteArrayInputStream(files[i]));
                    fail("file " + i + " loaded");
                } catch (Exception expected) {
                    // the fetch reports it as an error
                }
                // Also checked after a throw: a load that stops partway leaves loaded false.
                assertFalse(route.loaded);
            }
        }
    }

    /**
     * Copies the first length bytes; length may not exceed file.length, or arraycopy throws.
     */
    private static byte[] cut(byte[] file, int length) {
        byte[] part = new byte[length];
        System.arraycopy(file, 0, part, 0, length);
        return part;
    }
}
