/*
 * Plays NMEA text to the GPS receiver through an in-memory serial connection and checks what the
 * receiver keeps. SerialPort is registered with the MicroEmulator connector factory under the
 * scheme nmeatest, so opening the bookmarked URL gets that port. The port gives out the same fixed
 * bytes on each input stream and gathers every write in one buffer. receive sets source 2's entry
 * and polls until the receiver reports status 9, giving up after ten seconds; it always
 * disconnects and unregisters the port before it returns. The tests then read the fix, precision,
 * altitude and per-satellite flags from the returned receiver.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * NMEA sentences from a Bluetooth GPS receiver, read by the Bluetooth source (Bookmark ->
 * TaskScheduler -> NmeaReader) into the position hub.
 */
public class NmeaTest {

    /**
     * 2^32 units to the full circle, so one degree is about 11930464.7 units and the 200-unit
     * tolerances below are under 0.00002 degrees.
     */
    private static final double UNITS_PER_DEGREE = 4294967296.0 / 360;

    /** The receiver's serial port: it sends the given text once and keeps what the phone writes. */
    private static final class SerialPort implements ConnectorDelegate, StreamConnection {
        /**
         * Encoded once; each openInputStream call wraps these bytes in a new stream, so every
         * reader starts again at the first sentence.
         */
        private final byte[] sent;
        /**
         * Every output stream handed out writes here, so all that the phone sends adds up in one
         * buffer that the first test measures.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        SerialPort(String sentences) throws IOException {
            sent = sentences.getBytes("US-ASCII");
        }

        /**
         * Whatever the URL or mode, opening returns this port itself; the URL-based stream openers
         * below return null, so data flows only through the opened connection's own streams.
         */
        public Connection open(String url, int mode, boolean timeouts) { return this; }
        public Connection open(String url, int mode) { return this; }
        public Connection open(String url) { return this; }
        public DataInputStream openDataInputStream(String url) { return null; }
        public DataOutputStream openDataOutputStream(String url) { return null; }
        public InputStream openInputStream(String url) { return null; }
        public OutputStream openOutputStream(String url) { return null; }
        public InputStream openInputStream() { return new ByteArrayInputStream(sent); }
        public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
        public OutputStream openOutputStream() { return written; }
        public DataOutputStream openDataOutputStream() { return new DataOutputStream(written); }
        /**
         * Does nothing, so the written bytes stay readable after disconnect.
         */
        public void close() { }
    }

    /**
     * Connects a receiver's Bluetooth source to a port sending the sentences, and returns it once
     * the reader has read them all and ended (the source then waits out its cool-down: status 9).
     */
    private static GpsReceiver receive(SerialPort port, boolean statusPageShown) throws Exception {
        GpsReceiver gps = new GpsReceiver(null, null);
        gps.enabled = statusPageShown;
        ImplFactory.registerGCF("nmeatest", port);
        try {
            ((Bookmark) gps.findSource(2)).setEntry("nmeatest://receiver", "GPS");
            // Polls every 10 ms and stops as soon as status 9 is seen; past the 10 s deadline the
            // assertion below fails instead of waiting on.
            long deadline = System.currentTimeMillis() + 10000;
            while (gps.getStatus() != 9 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals("the reader ended and the source cools down", 9, gps.getStatus());
            return gps;
        } finally {
            // Runs on success and on failure alike, so the next receive can register a new port
            // under the same scheme.
            gps.disconnect();
            ImplFactory.unregistedGCF("nmeatest", port);
        }
    }

    @Test
    public void rmcGivesTheFixOnlyOnceGsaHasReportedThePrecision() throws Exception {
        String rmc = "$GPRMC,120000.00,A,5919.7640,N,01804.1160,E,21.4,90.0,120626,,,A*58\r\n";
        // The RMC is valid (A), yet lastFixTime stays 0 because no GSA came first.
        assertEquals("no precision yet, no fix", 0L, receive(new SerialPort(rmc), false).lastFixTime);

        // GSA first, then a proprietary sentence, then a valid fix at 33°51.408' S 151°12.918' W;
        // the last two RMCs come after it.
        SerialPort port = new SerialPort(
                // checksums are not checked: this GSA's is wrong, and it counts
                "$GPGSA,A,3,04,05,09,12,17,22,,,,,,,2.1,1.2,1.7*00\r\n"
                + "$PGRMZ,246,f,3*1B\r\n"
                + "$GPRMC,120001.00,A,3351.4080,S,15112.9180,W,21.4,90.0,120626,,,A*4F\r\n"
                // not valid (V), and one with a broken number: both leave the fix alone
                + "$GPRMC,120002.00,V,5919.7640,N,01804.1160,E,0.0,0.0,120626,,,N*47\r\n"
                + "$GPRMC,120003.00,A,59x9.7640,N,01804.1160,E,5.0,180.0,120626,,,A*2E\r\n");
        GpsReceiver gps = receive(port, false);

        // PDOP 2.1 is kept as 21.
        assertEquals("GSA's PDOP in tenths", 21, gps.dilution);
        assertEquals("GSA's fix dimension", 3, gps.accuracy);
        // -(33 + 0.8568) degrees times 11930464.7 is about -403927358 units: S makes the latitude
        // negative.
        assertEquals(-(33 + 51.408 / 60) * UNITS_PER_DEGREE, gps.encodedLat, 200);
        // W makes the longitude negative: -151.2153 degrees.
        assertEquals(-(151 + 12.918 / 60) * UNITS_PER_DEGREE, gps.encodedLon, 200);
        // 21.4 knots is kept as 21.
        assertEquals("knots", 21, gps.speed);
        assertEquals(90, gps.course);
        // Still set from the southern fix, since the void and the broken RMC leave it alone.
        assertTrue(gps.lastFixTime > 0);
        // Only the set-up message was written: the buffer holds exactly its bytes and nothing
        // else.
        assertEquals("the receiver's set-up message was sent first", NmeaReader.INIT_SEQUENCE.length,
                port.written.size());
    }

    @Test
    public void statusPageReadsAltitudeAndSatellitesInViewAndInUse() throws Exception {
        // Altitude 18.0 m from GGA; PRNs 04 to 22 in use from GSA; seven satellites in view over
        // two GSV sentences, the last being PRN 32.
        GpsReceiver gps = receive(new SerialPort(
                "$GPGGA,120000.00,5919.7640,N,01804.1160,E,1,06,1.2,18.0,M,23.0,M,,*58\r\n"
                + "$GPGSA,A,3,04,05,09,12,17,22,,,,,,,2.1,1.2,1.7*39\r\n"
                + "$GPGSV,2,1,07,04,62,145,44,05,35,060,40,09,48,250,42,12,20,300,35*7D\r\n"
                + "$GPGSV,2,2,07,17,15,110,30,22,70,020,,32,10,200,25*4F\r\n"), true);

        assertEquals("GGA altitude in metres", 18, gps.altitude);
        // Channels are indexed by PRN minus one: PRN 22 at 21, PRN 3 at 2.
        TwoStateKeys prn22 = gps.channels[21];
        TwoStateKeys prn3 = gps.channels[2];
        // PRN 22 has no SNR in its GSV entry, yet it still counts as in view.
        assertTrue("PRN 22 in view", prn22.viewMarked && prn22.inView);
        assertTrue("PRN 22 in use", prn22.useMarked && prn22.inUse);
        TwoStateKeys prn32 = gps.channels[31];
        // Index 31 is PRN 32, so channels holds at least 32 entries.
        assertTrue("PRN 32, the last channel, in view", prn32.viewMarked && prn32.inView);
        // PRN 3 is in neither GSA nor GSV, so neither mark is set.
        assertFalse("PRN 3 not in view", prn3.viewMarked);
        assertFalse("PRN 3 not in use", prn3.useMarked);
    }
}
