/*
 * Writes a three-line track file, points the location API at it through the track property, and
 * checks inside the started program what a GpsReceiver makes of each fix. The values checked are
 * the position in 2^32 units per full circle, the speed in knots, the accuracy in tenths, the
 * altitude, the fix dimension and the course. The await helper waits for a fix newer than a given
 * lastFixTime with a given status, so each stage reads fields from a new fix. The finally block
 * stops the receiver, restores the property and deletes the file, whether the checks pass or fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.microedition.location.LocationProvider;

import org.junit.Test;

/**
 * The phone's location API as a position source: Game -> DefaultLocationHandler -> GpsReceiver,
 * in the started program (Game asks its MIDlet for the permission).
 */
public class LocationTest {

    /**
     * 2^32 units per 360°, about 11930465 units a degree, so -33.8568° is about -403927318 units.
     */
    private static final double UNITS_PER_DEGREE = 4294967296.0 / 360;

    /**
     * If no new fix with the wanted status arrives within 5 s, the loop just ends and the status
     * assertion reports the failure.
     */
    private static void await(String what, GpsReceiver gps, long lastFixTime, int status) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while ((gps.lastFixTime == lastFixTime || gps.getStatus() != status) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // the handler sets accuracy and altitude right after the position
        Thread.sleep(100);
        assertEquals(what, status, gps.getStatus());
    }

    @Test
    public void fixesReachTheReceiverInBinaryDegreesKnotsAndTenthsOfMetres() throws Exception {
        InProgram.run(Fixes.class);
    }

    public static final class Fixes extends InProgram.Check {
        void check() throws Exception {
            File track = File.createTempFile("track", ".csv");
            OutputStream out = new FileOutputStream(track);
            // latitude,longitude,altitude,speed,course,accuracy; the second fix has no course,
            // altitude or accuracy, the third no position
            out.write(("-33.856800,151.215300,12.5,10.0,,4.2\n"
                    + "-33.856800,151.225300,,10.0,,\n"
                    + ",,,,,\n").getBytes("US-ASCII"));
            out.close();
            String before = System.getProperty(LocationProvider.TRACK_PROPERTY);
            // The earlier value is kept in before so the finally block can put it back.
            System.setProperty(LocationProvider.TRACK_PROPERTY, track.getPath());
            GpsReceiver gps = new GpsReceiver(Settings.getInstance(), null);
            try {
                // Source 1 is the location API source.
                gps.findSource(1).activate();

                // 0L stands for no earlier fix; status 2 is the one every valid fix here must
                // reach.
                await("first fix", gps, 0L, 2);
                // 300 units is about 2.5e-5°, roughly 2.8 m.
                assertEquals(-33.8568 * UNITS_PER_DEGREE, gps.encodedLat, 300);
                assertEquals(151.2153 * UNITS_PER_DEGREE, gps.encodedLon, 300);
                // 10 m/s ÷ 0.514444 ≈ 19.44 knots, reported as 19.
                assertEquals("10 m/s in knots", 19, gps.speed);
                assertEquals("no course and no earlier fix", 0, gps.course);
                // The accuracy of 4.2 m becomes 42 tenths.
                assertEquals("horizontal accuracy in tenths", 42, gps.dilution);
                assertEquals("with an altitude the fix is 3D", 3, gps.accuracy);
                // The altitude of 12.5 m comes out as 12.
                assertEquals(12, gps.altitude);

                int lat = gps.encodedLat;
                // Passing the current lastFixTime makes await wait for the next fix.
                await("second fix", gps, gps.lastFixTime, 2);
                assertEquals(151.2253 * UNITS_PER_DEGREE, gps.encodedLon, 300);
                // The second fix is 0.01° further east at the same latitude, so the bearing from
                // the first is due east, 90° ± 1.
                assertEquals("no course: the bearing from the fix before", 90, gps.course, 1);
                assertEquals("unknown accuracy", 50, gps.dilution);
                assertEquals("without an altitude the fix is 2D", 2, gps.accuracy);

                long lastFixTime = gps.lastFixTime;
                int lon = gps.encodedLon;
                long deadline = System.currentTimeMillis() + 5000;
                // The third line has no position, so the status turns to 10 while lastFixTime and
                // the position keep the second fix's values.
                while (gps.getStatus() != 10 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
                assertEquals("a fix without a position is reported invalid", 10, gps.getStatus());
                assertEquals(lastFixTime, gps.lastFixTime);
                assertEquals(lat, gps.encodedLat);
                assertEquals(lon, gps.encodedLon);
            } finally {
                // Stops the receiver before the property is restored and the track file removed.
                gps.disconnect();
                if (before == null) {
                    System.clearProperty(LocationProvider.TRACK_PROPERTY);
                } else {
                    System.setProperty(LocationProvider.TRACK_PROPERTY, before);
                }
                track.delete();
            }
        }
    }
}
