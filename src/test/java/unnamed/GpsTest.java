package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Positioning as a user sees it: the GPS status page (18) shows the fix of the phone's location
 * API, the source page (33) switches the receiver, and the Bluetooth search (19) finds the
 * stand-in Bluetooth GPS on bluecove's emulated radio, whose NMEA fixes then reach page 18.
 */
public class GpsTest {

    private static final String NMEA = "../stubs/gps-nmea.txt";
    /** Status "fix", then the position to the second, the speed and the course. */
    private static final Pattern PAGE18 = Pattern.compile("\\[501\\]\n: \\[503\\]\n[\\s\\S]*\\[300\\]\n: "
            + "(\\d+)°(\\d+)'(\\d+)\"([NS]), (\\d+)°(\\d+)'(\\d+)\"([EW])\n.*\\[347\\]\n: (\\d+) (mph|km/h)\n[\\s\\S]*\\[505\\]\n: (\\d+)°");

    /**
     * Written on the receiver's emulator thread and read on the test thread.
     */
    private static volatile String receiverName;

    /**
     * The emulated radio in this JVM, without an RMI registry (port 0): the phone's stack is the
     * one of every thread that has none of its own (the program's threads), the receiver runs on a
     * stack of its own. Set up before the program's first use of Bluetooth.
     */
    @BeforeClass
    public static void radio() throws Exception {
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        // The receiver keeps its own stack. It publishes its name for the search test; if it
        // stops, that is only printed, and the search test then fails to find it.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                receiverName = LocalDevice.getLocalDevice().getFriendlyName();
                gpsdevice.BluetoothGps.main(new String[] {NMEA});
            } catch (Exception e) {
                System.out.println("stand-in Bluetooth GPS stopped: " + e);
            }
        });
    }

    /** Page 18 without a receiver, then the location API picked on page 33: page 18 shows its fix. */
    @Test
    public void statusPageShowsTheFixOfTheLocationApiChosenOnTheSourcePage() throws Exception {
        Emulator.start();
        InProgram.run(AbsentReceiver.class);
        try {
            // With the receiver absent, page 18 shows no position. The source page then lists its
            // two choices, and row 0 is picked.
            Emulator.command("[249]");
            Emulator.waitFor("[300]\n: [277]");
            Emulator.command("[138]");
            Emulator.waitFor("title=[652]\n row 0 [585]\n row 1 [587]\n");
            Emulator.select(0);
            // The location API replays the track named by the wmmg.track property, so page 18 must
            // show one of its fixes.
            showsOneOf(fixes(System.getProperty("wmmg.track")));
        } finally {
            // Activates the location API again even if the test failed midway, so the next test
            // starts from the same source.
            InProgram.run(LocationApi.class);
        }
    }

    @Test
    public void bluetoothSearchFindsTheReceiverAndItsNmeaFixesReachTheStatusPage() throws Exception {
        Emulator.start();
        Emulator.command("[44]");
        Emulator.waitFor("title=[587]");
        Emulator.command("OK");
        // a positioning device is listed first, marked
        String found = Emulator.waitFor("title=[141]\n row 0 * ");
        assertTrue(found, found.contains("row 0 * " + receiverName + "\n"));
        Emulator.select(0);
        Emulator.waitFor("title=[42]");
        Emulator.command("OK");
        Emulator.waitFor("title=[396]");
        Emulator.command("[249]");
        try {
            // The receiver replays this same NMEA file, so its fixes are the expected ones.
            showsOneOf(fixes(NMEA));
        } finally {
            InProgram.run(LocationApi.class);
        }
    }

    /** A serial port service on a device that is out of range by the time its name is asked for. */
    @Test(timeout = 10000)
    public void serviceOfADeviceThatGivesNoNameIsListedUnnamed() throws Exception {
        final List<String> listed = new ArrayList<String>();
        BluetoothScanner scanner = new BluetoothScanner(new DeviceScanListener() {
            public void enqueue(String name, String url, boolean ranked) {
                listed.add(name + " " + url);
            }

            public void scanFinished() { }
        });
        final RemoteDevice gone = new RemoteDevice("0B10000000FE") {
            public String getFriendlyName(boolean ask) throws IOException {
                throw new IOException("out of range");
            }
        };
        // The device is reported before its services, as in an inquiry; its name lookup throws.
        scanner.deviceDiscovered(gone, new DeviceClass(0));
        scanner.servicesDiscovered(1, new ServiceRecord[] {new ServiceRecord() {
            public RemoteDevice getHostDevice() { return gone; }
            public String getConnectionURL(int security, boolean master) { return "btspp://0B10000000FE:1"; }
            public DataElement getAttributeValue(int id) { return null; }
            public int[] getAttributeIDs() { return new int[0]; }
            public boolean populateRecord(int[] ids) { return false; }
            public void setDeviceServiceClasses(int classes) { }
            public boolean setAttributeValue(int id, DataElement value) { return false; }
        }});
        // One entry, with "?" where the name could not be read.
        assertEquals("[? btspp://0B10000000FE:1]", listed.toString());
    }

    /** The Bluetooth source, set to a receiver that is not there (the search's choice sets it so). */
    public static final class AbsentReceiver extends InProgram.Check {
        void check() {
            ((Bookmark) Settings.getInstance().gpsReceiver.findSource(2)).setEntry("btspp://0B10000000FF:1", "GPS");
        }
    }

    public static final class LocationApi extends InProgram.Check {
        void check() {
            Settings.getInstance().gpsReceiver.findSource(1).activate();
        }
    }

    /** {latitude, longitude, knots, course}: a track file's lines, or an NMEA file's RMC sentences. */
    private static List<double[]> fixes(String file) throws Exception {
        List<double[]> fixes = new ArrayList<double[]>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split(",");
            if (line.startsWith("$GPRMC")) {
                // RMC fields: 3 and 4 are latitude ddmm.mmmm and hemisphere, 5 and 6 are
                // longitude, 7 is speed in knots, 8 is course.
                fixes.add(new double[] {degrees(f[3], f[4]), degrees(f[5], f[6]), Double.parseDouble(f[7]),
                        Double.parseDouble(f[8])});
            } else if (f.length == 6 && !line.startsWith("#")) {
                // Track lines have six fields and '#' starts a comment. Field 3 is in m/s, and
                // dividing by 0.514444 m/s per knot gives knots.
                fixes.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                        Double.parseDouble(f[3]) / 0.514444, Double.parseDouble(f[4])});
            }
        }
        return fixes;
    }

    private static double degrees(String dddmm, String hemisphere) {
        double v = Double.parseDouble(dddmm);
        // ddmm.mmmm to degrees: 5919.80 gives 59 + 19.80 / 60 = 59.33; S and W are negative.
        return ("SW".contains(hemisphere) ? -1 : 1) * (Math.floor(v / 100) + v % 100 / 60);
    }

    private static double degrees(Matcher m, int group) {
        // Degrees + minutes / 60 + seconds / 3600; S and W are negative.
        double d = Integer.parseInt(m.group(group)) + Integer.parseInt(m.group(group + 1)) / 60.0
                + Integer.parseInt(m.group(group + 2)) / 3600.0;
        return "SW".contains(m.group(group + 3)) ? -d : d;
    }

    /**
     * Waits up to 10 s for page 18 to show one of the fixes: its position to 2 seconds of arc,
     * its speed to 2 units and its course. Then leaves it for the main menu.
     */
    private static void showsOneOf(List<double[]> fixes) throws InterruptedException {
        try {
            matchOneOf(fixes);
        } finally {
            // Leaves page 18 even on failure, so the next test starts at the main menu.
            Emulator.command("[139]");
            Emulator.waitFor("title=[396]");
        }
    }

    private static void matchOneOf(List<double[]> fixes) throws InterruptedException {
        String shown = "";
        // 50 tries, 200 ms apart, give the 10 s. Group 10 is the unit, 9 the speed and 11 the
        // course.
        for (int i = 0; i < 50; i++) {
            shown = Emulator.waitFor("title=[179]");
            Matcher m = PAGE18.matcher(shown);
            if (m.find()) {
                // Converts knots to the unit shown: mph or km/h.
                double factor = m.group(10).equals("mph") ? 1.1507788 : 1.8520043;
                for (double[] fix : fixes) {
                    // Position within 2 arc seconds, speed within 2 units, and course equal to the
                    // fix's rounded course.
                    if (Math.abs(degrees(m, 1) - fix[0]) < 2 / 3600.0 && Math.abs(degrees(m, 5) - fix[1]) < 2 / 3600.0
                            && Math.abs(Integer.parseInt(m.group(9)) - fix[2] * factor) <= 2
                            && Integer.parseInt(m.group(11)) == Math.round(fix[3])) {
                        return;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("page 18 shows none of the fixes: " + shown);
    }
}
