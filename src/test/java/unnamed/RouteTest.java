package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.location.LocationProvider;

import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * A route planned on page 3 from the GPS position to a searched place and calculated by the
 * stand-in server (page 13), then its guidance panel (20) and voice phrase, its simulation and its
 * trip statistics (28). The GPS car is parked at the start, facing along the route's first leg
 * (south, then left into East Street), so what the pages show is the route's own values. The
 * canvas pages are read inside the program; the voice clips through the emulator's resource trace.
 */
public class RouteTest {

    /** The voice clips the program loaded, in order. */
    private static final StringBuffer clips = new StringBuffer();

    @Test
    public void routeFromTheGpsPositionToASearchedPlaceIsGuidedByItsFirstInstructionAndPhrase() throws Exception {
        // Clips loaded before this point belong to earlier routes; the phrase is read from here
        // on.
        int before = plan();
        // Accepted fills these slots: id, metres, seconds, start latitude and end latitude.
        Object[] route = new Object[5];
        InProgram.run(Accepted.class, route);
        assertEquals("the server's route", navserver.Routes.distance((String) route[0]), route[1]);
        assertEquals(navserver.Routes.time((String) route[0]), route[2]);
        // This is the track file's fix, so the route starts at the parked car.
        assertEquals("from the GPS position", 49.5, (Double) route[3], 0.0001);
        assertEquals("to the searched place", 49.4106, (Double) route[4], 0.0001);

        Emulator.item(4, null);
        Emulator.waitFor("unnamed.MessageScreen$CanvasView");
        InProgram.run(Panel.class);
        String phrase = "";
        // Up to ten seconds (100 polls of 100 ms) until the turn's clip has been loaded.
        for (int i = 0; i < 100 && phrase.indexOf("turn") < 0; i++) {
            Thread.sleep(100);
            synchronized (clips) {
                phrase = clips.substring(before);
            }
        }
        assertEquals("in 1 mile turn left", "/in.awb /1mi.awb /turnleft.awb ", phrase);
        // the page adds its commands after its first paint
        Emulator.waitFor("[128]");
        // Back to page 3, which is ready again once its item 5 is listed.
        Emulator.command("[128]");
        Emulator.waitFor("item 5 ImageItem");
    }

    @Test
    public void simulationMovesThePositionAlongTheRouteWithoutPositioning() throws Exception {
        plan();
        Emulator.command("[342]");
        Emulator.waitFor("unnamed.HeaderOverlay");
        InProgram.run(Simulated.class);
        Emulator.hold('*', 0);                  // the flat map, following the position
        Emulator.hold('5', 2500);               // zoomed in from the whole world to the route's scale
        InProgram.run(RouteOnMap.class);
        Emulator.command("[120]");
        Emulator.waitFor("item 5 ImageItem");
        Emulator.command("[343]");
    }

    @Test
    public void tripStatisticsShowTheRoutesDistanceAndTime() throws Exception {
        plan();
        Emulator.item(5, null);
        Emulator.waitFor("unnamed.InfoScreen2$InfoCanvas");
        String[] shown = new String[4];
        InProgram.run(Trip.class, shown);
        // 11061 m and 850 s, in the English strings' unit system (miles and yards)
        assertArrayEquals(new String[] {"6.9 mi", "0:14:10", "6.9 mi", "0:14:10"}, shown);
        Emulator.waitFor("[120]");
        Emulator.command("[120]");
        Emulator.waitFor("item 5 ImageItem");
    }

    /**
     * On page 3 (from the main menu, or as a test left it, dropping its route): the GPS
     * position as the start, "Heidelberger" searched as the destination; the route is then
     * calculated and page 3 offers its pages (map, guidance, trip). Returns how many clip names
     * the program had loaded before.
     */
    private static int plan() throws Exception {
        parkAndListen();
        Emulator.start();
        String shown = Emulator.describe();
        // If page 3's form is already shown, the menu is skipped. Otherwise go to the main menu
        // first unless it is showing, then choose its row 0.
        if (shown.indexOf("Form title=[219]") < 0) {
            if (shown.indexOf("title=[396]") < 0) {
                InProgram.run(Home.class);
                Emulator.waitFor("title=[396]");
            }
            Emulator.select(0);
        }
        // An item 5 means a route from an earlier test is still present. [214] drops it, and the
        // form shrinks back to its spacer before the new route is planned.
        if (Emulator.waitFor("Form title=[219]").indexOf("item 5") >= 0) {
            Emulator.command("[214]");
            Emulator.waitFor("item 2 Spacer null\n command");
        }
        // Row 0 of the start picker is the GPS position.
        Emulator.item(0, null);
        Emulator.waitFor("row 0 [147]");
        Emulator.select(0);
        Emulator.waitFor("Form title=[219]");
        Emulator.item(1, null);
        Emulator.waitFor("row 0 [32]");
        Emulator.select(0);
        Emulator.waitFor("Form title=[32]");
        Emulator.type(0, "Heidelberger");
        Emulator.command("[32]");
        Emulator.waitFor("List title=[460]\n row 0 1 Places");
        Emulator.select(0);
        Emulator.waitFor("Form title=Places");
        // Counted before the destination is chosen, since choosing it starts the calculation and
        // its phrase.
        int before;
        synchronized (clips) {
            before = clips.length();
        }
        Emulator.item(0, null);
        // Item 5 appears once the route is calculated.
        Emulator.waitFor("item 5 ImageItem");
        return before;
    }

    /**
     * Before the program starts: a track file whose one fix, a car parked at 49.5 N 8.7 E facing
     * south, the phone's location API repeats each second; and a listener to the voice clips.
     */
    private static void parkAndListen() throws Exception {
        // The track file and listener are set once per JVM. A path holding "parked" is the temp
        // file made below.
        if (System.getProperty(LocationProvider.TRACK_PROPERTY, "").indexOf("parked") >= 0) {
            return;
        }
        File track = File.createTempFile("parked", ".csv");
        track.deleteOnExit();
        FileOutputStream out = new FileOutputStream(track);
        // Latitude 49.5, longitude 8.7, and 180.0 for facing south; the location API repeats this
        // one fix.
        out.write("49.500000,8.700000,100.0,0.0,180.0,5.0\n".getBytes("US-ASCII"));
        out.close();
        System.setProperty(LocationProvider.TRACK_PROPERTY, track.getPath());
        // Without the trace, no "Loading MIDlet resource" events reach the appender.
        MIDletResourceLoader.traceResourceLoading = true;
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                String name = String.valueOf(event.getData());
                if (event.getMessage().startsWith("Loading MIDlet resource") && name.endsWith(".awb")) {
                    // The appender runs on the program's threads while the test reads the buffer,
                    // so both sides lock clips.
                    synchronized (clips) {
                        clips.append(name).append(' ');
                    }
                }
            }
        });
    }

    /** Shows the main menu, wherever a test that failed left the program. */
    public static final class Home extends InProgram.Check {
        void check() {
            BasePage.screenManager.showPage(0, false);
        }
    }

    /** The route the program follows: its id, metres, seconds, start and end latitude. */
    public static final class Accepted extends InProgram.Check {
        private final Object[] route;

        public Accepted(Object route) {
            this.route = (Object[]) route;
        }

        void check() throws Exception {
            Settings settings = Settings.getInstance();
            Route followed = settings.currentState;
            assertTrue(followed.loaded);
            // The same object, not an equal copy: guidance follows this loaded route.
            assertTrue("followed", settings.routeSession.currentRoute == followed);
            route[0] = followed.name;
            route[1] = new Integer(followed.getDistance());
            route[2] = new Integer(followed.getDuration());
            // The inverse of the 2^32-units-per-360-degrees encoding.
            route[3] = new Double(followed.start.getLatitude() * 360.0 / 4294967296.0);
            route[4] = new Double(followed.end.getLatitude() * 360.0 / 4294967296.0);
            // the route's tiles are fetched ahead: the prefetch's view goes along the route
            Camera prefetch = (Camera) field(settings.worldView.activeView.selectionHandler, "routeCamera");
            // Up to five seconds for the prefetch view to move along the route.
            for (int i = 0; i < 50 && Math.abs(prefetch.getX() * 360.0 / 4294967296.0 - 49.45) > 0.1; i++) {
                Thread.sleep(100);
            }
            assertEquals(49.45, prefetch.getX() * 360.0 / 4294967296.0, 0.1);
            assertEquals(8.7, prefetch.getY() * 360.0 / 4294967296.0, 0.1);
        }
    }

    /**
     * Page 20 shows the route's first instruction, the turn into East Street, and the distance to
     * it from the parked car, drawn as the page draws a distance.
     */
    public static final class Panel extends InProgram.Check {
        void check() throws Exception {
            MessageScreen page = (MessageScreen) BasePage.screenManager.screens[20];
            TileInfo turn = Settings.getInstance().currentState.getSecondSegment();
            assertEquals("East Street", turn.label);
            // A new page draws the expected distance image the same way, so pixels compare
            // whatever the font.
            int[] distance = pixels(new MessageScreen().renderInfo(turn.length, 0));
            boolean shown = false;
            for (int i = 0; i < 50 && !shown; i++) {
                Thread.sleep(100);
                // Text and image are read in one block held on the page, so both come from the
                // same update.
                synchronized (page) {
                    shown = turn.label.equals(field(page, "text"))
                            && Arrays.equals(distance, pixels((Image) field(page, "iconImage")));
                }
            }
            assertTrue("the turn and its " + turn.length + " m", shown);
        }
    }

    /**
     * Simulating: the real positioning is replaced, and the position moves south along the route's
     * first leg, its distance to the turn going down.
     */
    public static final class Simulated extends InProgram.Check {
        void check() throws Exception {
            Settings settings = Settings.getInstance();
            GpsReceiver gps = settings.gpsReceiver;
            int meridian = settings.currentState.start.getLongitude();
            int lat = gps.encodedLat;
            int remaining = settings.currentState.getSecondSegment().length;
            for (int step = 0; step < 3; step++) {
                // Up to three seconds for the next simulated fix.
                for (int i = 0; i < 30 && gps.encodedLat == lat; i++) {
                    Thread.sleep(100);
                }
                assertTrue("simulated", gps.isCpActive());
                assertTrue("south: " + lat + " -> " + gps.encodedLat, gps.encodedLat < lat);
                // 2000 units is about 0.00017 degrees of longitude, so the position is still on
                // the north–south leg.
                assertEquals("on the route", meridian, gps.encodedLon, 2000);
                lat = gps.encodedLat;
            }
            Thread.sleep(1000);
            // After the extra second, the position must be at least 20 m nearer than the leg's
            // full length.
            assertTrue("nearer the turn", settings.routeSession.distanceRemaining < remaining - 20);
        }
    }

    /**
     * The simulation's map, zoomed in: the route's line came in a route-layer tile the program
     * asked for, and the distance box holds the whole distance to the turn and its unit.
     */
    public static final class RouteOnMap extends InProgram.Check {
        void check() throws Exception {
            Settings settings = Settings.getInstance();
            GameWorld world = settings.worldView.activeView.world;
            boolean line = false;
            for (int i = 0; i < 50 && !(line = routeLine(world)); i++) {
                Thread.sleep(100);
            }
            assertTrue("the route's line in a route-layer tile", line);
            BaseCanvas map = settings.worldView.canvas;
            // The distance box's right edge: its start, plus the label strip's widest text, plus
            // the unit in the large font.
            int right = map.limitX + map.player.labelStrip.maxWidth + BaseCanvas.fontLarge.stringWidth(map.player.labelText);
            assertTrue("the distance and its unit end at " + right, right <= map.width);
        }

        /** Whether a received tile of the route layer holds a line of the stand-in's route type (2). */
        private static boolean routeLine(GameWorld world) {
            // The route layer's tiles. The lock is held during the scan so the list cannot change
            // under the index loop.
            Vector tiles = world.layers[world.getMapData().layerIndexOf(1)];
            synchronized (tiles) {
                for (int i = 0; i < tiles.size(); i++) {
                    Marker tile = (Marker) tiles.elementAt(i);
                    // Buckets are read only from a received tile.
                    for (int bucket = 0; bucket < 16 && tile.host.isReceived(0); bucket++) {
                        Object[] features = tile.getBucketCache(bucket);
                        for (int j = 0; j < features.length; j++) {
                            int[] shape = (int[]) ((Object[]) features[j])[1];
                            if (shape[0] == -1 && shape[6] == 2) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    /** Page 28's remaining distance and time, and the trip's total distance and time. */
    public static final class Trip extends InProgram.Check {
        private final String[] shown;

        public Trip(Object shown) {
            this.shown = (String[]) shown;
        }

        void check() {
            StatusScreen2 page = (StatusScreen2) BasePage.screenManager.screens[28];
            shown[0] = page.remainingDistanceText;
            shown[1] = page.durationText;
            shown[2] = page.distanceText;
            shown[3] = page.totalTimeText;
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the runtime class's own fields, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int[] pixels(Image image) {
        // Row-major ARGB, one int per pixel, with a scan length equal to the width.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
