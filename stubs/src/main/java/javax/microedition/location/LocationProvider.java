package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for LocationProvider of the JSR-179 location API, which no registry serves: the
 * phone's positioning device. It reports the fixes of a track file, one after the other, each time
 * getLocation is called, at most one a second, starting again at the top after the last one. The
 * file is named by the system property wmmg.track; with no file named, or one that cannot be read,
 * the provider is out of service.
 *
 * Track file: one fix a line, "latitude,longitude,altitude,speed,course,accuracy" in degrees,
 * degrees, metres, metres per second, degrees from north and metres. An empty field is unknown; a
 * line whose latitude or longitude is empty gives an invalid fix (no position). Lines starting with
 * '#' and blank lines are skipped.
 */
public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    /** The system property naming the track file. */
    public static final String TRACK_PROPERTY = "wmmg.track";

    /** Shortest time between two fixes, in milliseconds. */
    private static final long FIX_INTERVAL = 1000L;

    /** The fixes in file order; null when out of service. */
    private final Location[] track;
    private int next;
    private long nextFixTime;
    /** Counts the resets, so a waiting request can tell it was aborted. */
    private int resets;

    private LocationProvider(Location[] track) {
        this.track = track;
    }

    /**
     * The criteria are ignored. A missing or unreadable track gives a provider out of service,
     * where JSR-179 throws LocationException when every provider is out of service.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String name = System.getProperty(TRACK_PROPERTY);
        Location[] track = null;
        if (name == null) {
            System.err.println("LocationProvider: out of service, no track file named (-D" + TRACK_PROPERTY + "=file)");
        } else {
            try {
                track = readTrack(name);
            } catch (IOException e) {
                System.err.println("LocationProvider: out of service, cannot read " + name + ": " + e.getMessage());
            } catch (IllegalArgumentException e) {
                System.err.println("LocationProvider: out of service, bad track file " + name + ": " + e.getMessage());
            }
        }
        return new LocationProvider(track);
    }

    public int getState() {
        return track == null ? OUT_OF_SERVICE : AVAILABLE;
    }

    /**
     * Returns the next fix of the track, waiting until a second has passed since the one before.
     * The timeout is in seconds, -1 meaning no limit.
     */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        if (timeout == 0 || timeout < -1) {
            throw new IllegalArgumentException("timeout " + timeout);
        }
        if (track == null) {
            throw new LocationException("out of service");
        }
        synchronized (this) {
            int resetsAtStart = resets;
            long now = System.currentTimeMillis();
            long deadline = timeout == -1 ? Long.MAX_VALUE : now + timeout * 1000L;
            while (now < nextFixTime) {
                if (now >= deadline) {
                    throw new LocationException("timeout");
                }
                wait(Math.min(nextFixTime, deadline) - now);
                if (resets != resetsAtStart) {
                    throw new InterruptedException("provider reset");
                }
                now = System.currentTimeMillis();
            }
            Location fix = track[next];
            next = (next + 1) % track.length;
            nextFixTime = now + FIX_INTERVAL;
            return fix;
        }
    }

    /** Aborts the requests that are waiting for a fix; they throw InterruptedException. */
    public synchronized void reset() {
        resets++;
        notifyAll();
    }

    private static Location[] readTrack(String name) throws IOException {
        List<Location> fixes = new ArrayList<Location>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(name), "UTF-8"));
        try {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",", -1);
                if (f.length != 6) {
                    throw new IllegalArgumentException("line " + lineNo + ": 6 fields expected");
                }
                double lat = number(f[0], lineNo);
                double lon = number(f[1], lineNo);
                QualifiedCoordinates coordinates = null;
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                    coordinates = new QualifiedCoordinates(lat, lon, (float) number(f[2], lineNo),
                            (float) number(f[5], lineNo), Float.NaN);
                }
                fixes.add(new Location(coordinates, (float) number(f[3], lineNo), (float) number(f[4], lineNo)));
            }
        } finally {
            in.close();
        }
        if (fixes.isEmpty()) {
            throw new IllegalArgumentException("no fixes");
        }
        return fixes.toArray(new Location[fixes.size()]);
    }

    private static double number(String field, int lineNo) {
        field = field.trim();
        if (field.length() == 0) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(field);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("line " + lineNo + ": not a number: " + field);
        }
    }
}
