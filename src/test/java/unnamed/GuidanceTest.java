package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The guidance rules: RaceDriver following a route from the stand-in planner as GPS fixes
 * arrive, and the voice phrase SyntaxTable picks from /EN_midp.syn for a maneuver at a distance.
 */
public class GuidanceTest {

    private static final double EARTH_RADIUS = 6378137.0;
    private static final double LAT0 = 59.33;
    private static final double LON0 = 18.06;
    private static final double LAT1 = 59.34;
    private static final double LON1 = 18.04;

    @Test
    public void distanceToTheNextManeuverCountsDownAndArrivalStopsGuidance() throws Exception {
        InProgram.run(CountDown.class);
    }

    @Test
    public void fixesFarFromTheRouteTurnIntoOffRouteAfterSevenMisses() throws Exception {
        InProgram.run(OffRoute.class);
    }

    @Test
    public void routeToWhereTheCarStandsIsFollowedAndArrivedAt() throws Exception {
        InProgram.run(NoDistance.class);
    }

    @Test
    public void routeWhoseRecordsEndMidwayDropsItsFixesAndTheNextRouteIsFollowed() throws Exception {
        InProgram.run(Unreadable.class);
    }

    @Test
    public void phraseAnnouncesTheManeuverAtTheUnitSystemsStepBelowTheDistance() throws Exception {
        InProgram.run(Phrase.class);
    }

    private static int mc2(double degrees) {
        // Degrees to units of 2^32 per full circle: 59.33° gives about 707834471. The test's
        // coordinates stay well inside int.
        return (int) Math.round(degrees * 4294967296.0 / 360);
    }

    private static double north(double metres) {
        // Metres along the meridian on a sphere of EARTH_RADIUS: 300 m is about 0.0027°.
        return LAT0 + Math.toDegrees(metres / EARTH_RADIUS);
    }

    private static double west(double metres) {
        // Uses the cosine of LAT1 because the west leg runs along that latitude.
        return LON0 - Math.toDegrees(metres / (EARTH_RADIUS * Math.cos(Math.toRadians(LAT1))));
    }

    /**
     * In the started program: a route north from (LAT0, LON0) to LAT1, then west to LON1, and a
     * follower of its own, fed by a receiver of its own.
     */
    abstract static class Follower extends InProgram.Check {
        Settings settings;
        Route route;
        RaceState state;
        GpsReceiver gps;
        RaceDriver driver;

        final void check() throws Exception {
            settings = Settings.getInstance();
            String id = navserver.Routes.plan(mc2(LAT0), mc2(LON0), mc2(LAT1), mc2(LON1));
            route = new Route(null, null);
            route.load(new ByteArrayInputStream(navserver.Routes.file(id)));
            state = new RaceState();
            gps = new GpsReceiver(settings, settings.platform);
            driver = state.startRouteFollower(gps, Notifier.create(state, gps, settings), settings);
            follow();
        }

        abstract void follow() throws Exception;

        /** A fix at 10 m/s, and the follower's answer to it. */
        void drive(double lat, double lon, int course) throws InterruptedException {
            // The revision is read before the fix is sent, so a change caused by this fix cannot
            // be missed. The wait for it is up to 3 s.
            int revision;
            synchronized (state) {
                revision = state.revision;
            }
            gps.updateEncodedFix(null, mc2(lat), mc2(lon), (short) 10, (short) course);
            long deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline) {
                synchronized (state) {
                    if (state.revision != revision) {
                        return;
                    }
                }
                Thread.sleep(5);
            }
            fail("the follower did not answer the fix at " + lat + ", " + lon);
        }
    }

    public static final class CountDown extends Follower {
        void follow() throws Exception {
            TileInfo turn = route.getSecondSegment();
            TileInfo destination = turn.next;
            int firstLeg = turn.length;
            int secondLeg = destination.length;
            driver.startStage(route);
            synchronized (state) {
                assertSame(turn, state.currentHop);
                assertEquals(firstLeg, state.distanceRemaining);
                assertEquals(27, state.nextHopIndex);
                assertEquals(route.getDistance(), state.routeLength);
            }

            // one fix every 300 m or so: the follower looks for the car near where it last was
            drive(north(300), LON0, 0);
            synchronized (state) {
                assertEquals("following", 3, state.status);
                assertSame(turn, state.currentHop);
                assertEquals(firstLeg - 300, state.distanceRemaining, 5);
                assertEquals(route.getDistance() - 300, state.routeLength, 5);
                // 30 km/h is 8.33 m/s, so 300 m takes 36 s off the route time.
                assertEquals("300 m at the first leg's 30 km/h", route.getDuration() - 36, state.routeTime, 3);
            }
            drive(north(700), LON0, 0);
            synchronized (state) {
                assertEquals(firstLeg - 700, state.distanceRemaining, 5);
                // moving stays false while fixes lie on the route; OffRoute sees it turn true
                // after seven misses.
                assertFalse(state.moving);
            }

            // Fixes through the corner at LAT1 and onto the westward leg.
            drive(north(1000), LON0, 0);
            drive(LAT1, west(200), 270);
            drive(LAT1, west(400), 270);
            synchronized (state) {
                assertSame("past the turn the destination is next", destination, state.currentHop);
                assertEquals(28, state.nextHopIndex);
                assertEquals(secondLeg - 400, state.distanceRemaining, 5);
                assertEquals(3, state.status);
            }

            drive(LAT1, west(800), 270);
            // A fix 5 m short of the destination counts as arrival.
            drive(LAT1, west(secondLeg - 5), 270);
            synchronized (state) {
                assertEquals("arrived: guidance stopped", 4, state.status);
            }
        }
    }

    public static final class OffRoute extends Follower {
        void follow() throws Exception {
            boolean autoRoute = settings.allowAutoRoute;
            // With this off, leaving the route brings no new route. Settings is the program's
            // shared instance, so the old value is restored.
            settings.allowAutoRoute = false;
            try {
                driver.startStage(route);
                drive(north(100), LON0, 0);
                // As far east of LON0 as west(800) is west of it: about 800 m off the route.
                double east = LON0 + (LON0 - west(800));
                // Each miss is 50 m further north. The first six leave moving false; the seventh
                // sets it.
                for (int miss = 1; miss <= 7; miss++) {
                    synchronized (state) {
                        assertFalse("off route after " + (miss - 1) + " misses", state.moving);
                    }
                    drive(north(100 + 50 * miss), east, 0);
                }
                synchronized (state) {
                    assertTrue(state.moving);
                    assertEquals(3, state.status);
                }
            } finally {
                settings.allowAutoRoute = autoRoute;
            }
        }
    }

    private static Route load(byte[] file) throws Exception {
        Route route = new Route(null, null);
        route.load(new ByteArrayInputStream(file));
        return route;
    }

    /** A route from (LAT0, LON0) to itself: its points all coincide, its segments have no length. */
    public static final class NoDistance extends Follower {
        void follow() throws Exception {
            driver.startStage(load(navserver.Routes.file(navserver.Routes.plan(mc2(LAT0), mc2(LON0), mc2(LAT0), mc2(LON0)))));
            gps.updateEncodedFix(null, mc2(LAT0), mc2(LON0), (short) 10, (short) 0);
            // Waits up to 300 × 10 ms = 3 s for arrival.
            for (int i = 0; i < 300 && state.status != 4; i++) {
                Thread.sleep(10);
            }
            assertEquals("arrived: guidance stopped", 4, state.status);
        }
    }

    /**
     * The route's file with a record cut short after its last one (a segment end whose steps run
     * past the stream): the fix on it is dropped, and the route given next is followed.
     */
    public static final class Unreadable extends Follower {
        void follow() throws Exception {
            byte[] file = navserver.Routes.file(navserver.Routes.plan(mc2(LAT0), mc2(LON0), mc2(LAT1), mc2(LON1)));
            // The big-endian int at offset 8 is taken as the byte count of the records that follow
            // the 36-byte header. Six bytes are inserted there, and the count grows by 6 to cover
            // them.
            int end = 36 + java.nio.ByteBuffer.wrap(file, 8, 4).getInt();
            byte[] cut = new byte[file.length + 6];
            System.arraycopy(file, 0, cut, 0, end);
            System.arraycopy(new byte[] {0, 4, 1, 1, 1, 1}, 0, cut, end, 6);
            System.arraycopy(file, end, cut, end + 6, file.length - end);
            java.nio.ByteBuffer.wrap(cut, 8, 4).putInt(end - 36 + 6);
            driver.startStage(load(cut));
            gps.updateEncodedFix(null, mc2(north(300)), mc2(LON0), (short) 10, (short) 0);
            // Waits up to 3 s for the status showing the route was taken.
            for (int i = 0; i < 300 && state.status != 2; i++) {
                Thread.sleep(10);
            }
            assertEquals("the follower took the route", 2, state.status);
            // The same follower then takes the intact route and follows it.
            driver.startStage(route);
            drive(north(300), LON0, 0);
            synchronized (state) {
                assertEquals("following", 3, state.status);
                assertEquals(route.getSecondSegment().length - 300, state.distanceRemaining, 5);
            }
        }
    }

    private static String say(AppContext phrase) {
        if (phrase == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // Joins the phrase's items with single spaces; a null phrase stays null.
        for (int i = 0; i < phrase.items.length; i++) {
            sb.append(i == 0 ? "" : " ").append(phrase.items[i]);
        }
        return sb.toString();
    }

    public static final class Phrase extends InProgram.Check {
        void check() throws Exception {
            Settings settings = Settings.getInstance();
            SyntaxTable syntax = SyntaxReader.loadSyntax(settings);
            TileInfo left = new TileInfo(12, "West Street", 0, 0, true, 0, 0, 0, 0, 1);
            TileInfo right = new TileInfo(13, "East Street", 0, 0, true, 0, 0, 0, 0, 2);
            int locale = settings.localeIndex;
            int mask = settings.layerMask;
            try {
                settings.layerMask = 63;
                settings.localeIndex = 0;
                // 750 m announces the step below it, 500 m.
                assertEquals("in 500m turnleft", say(syntax.selectSound(1, left, PathCost.lookupStep(750), null, 0)));
                // A second maneuver 150 m after the first is chained with "then".
                assertEquals("turnleft now then turnright",
                        say(syntax.selectSound(1, left, PathCost.lookupStep(30), right, PathCost.lookupStep(150))));
                // Locale 1 uses its own steps: 420 m announces the quarter mile.
                settings.localeIndex = 1;
                assertEquals("in quartermile turnright", say(syntax.selectSound(1, right, PathCost.lookupStep(420), null, 0)));
                settings.localeIndex = 0;
                // Clearing bit 3 switches off the 500 m step, so 750 m falls to 200 m.
                settings.layerMask = 63 & ~(1 << 3);
                assertEquals("the 500 m step switched off", "in 200m turnleft",
                        say(syntax.selectSound(1, left, PathCost.lookupStep(750), null, 0)));
                assertNull("no step below the distance, no phrase", syntax.selectSound(1, left, PathCost.lookupStep(-1), null, 0));
                assertEquals("offtrack", say(syntax.selectSound(2, null, 0, null, 0)));
                assertEquals("arrived", say(syntax.selectSound(3, null, 0, null, 0)));
            } finally {
                // Restores the shared settings, so other checks see the program's own values.
                settings.localeIndex = locale;
                settings.layerMask = mask;
            }
        }
    }
}
