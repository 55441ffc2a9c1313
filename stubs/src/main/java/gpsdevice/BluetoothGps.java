package gpsdevice;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stands in for a Bluetooth GPS receiver, a device. Run on bluecove's emulated radio
 * (-Dbluecove.stack=emulator, bluecove-emu on the classpath, and the emulator's RMI service shared
 * with the phone's JVM), it is discoverable, marks itself as a positioning device and offers a
 * serial port service (UUID 0x1101) that sends the NMEA sentences of a file: each fix, up to and
 * including its RMC sentence, then a second's pause, from the top again after the last line. What
 * the phone sends (a receiver's set-up message) is read and dropped. Several phones may connect.
 *
 * Usage: gpsdevice.BluetoothGps NMEA-FILE
 */
public final class BluetoothGps {

    /** The Positioning bit of the major service classes. */
    private static final int POSITIONING_SERVICE = 0x10000;

    private BluetoothGps() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: gpsdevice.BluetoothGps NMEA-FILE");
            System.exit(2);
        }
        final String[] sentences = readSentences(args[0]);

        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        String url = "btspp://localhost:" + new UUID(0x1101L).toString() + ";name=NMEA;authenticate=false;encrypt=false";
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(url);
        ServiceRecord record = local.getRecord(notifier);
        record.setDeviceServiceClasses(POSITIONING_SERVICE);
        local.updateRecord(record);
        System.out.println("BluetoothGps: " + local.getFriendlyName() + " (" + local.getBluetoothAddress()
                + ") serves " + sentences.length + " sentences of " + args[0] + " at "
                + record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));

        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("BluetoothGps: a phone connected");
            new Thread("drain") {
                public void run() {
                    drain(connection);
                }
            }.start();
            new Thread("send") {
                public void run() {
                    send(connection, sentences);
                }
            }.start();
        }
    }

    private static String[] readSentences(String name) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(name), "US-ASCII"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("$")) {
                    lines.add(line);
                }
            }
        } finally {
            in.close();
        }
        if (lines.isEmpty()) {
            throw new IOException("no NMEA sentences in " + name);
        }
        return lines.toArray(new String[lines.size()]);
    }

    private static void drain(StreamConnection connection) {
        try {
            InputStream in = connection.openInputStream();
            try {
                while (in.read() != -1) {
                    // dropped
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // the phone closed its side
        }
    }

    private static void send(StreamConnection connection, String[] sentences) {
        try {
            OutputStream out = connection.openOutputStream();
            try {
                for (int i = 0; ; i = (i + 1) % sentences.length) {
                    out.write((sentences[i] + "\r\n").getBytes("US-ASCII"));
                    if (sentences[i].regionMatches(3, "RMC", 0, 3)) {
                        out.flush();
                        Thread.sleep(1000);
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.out.println("BluetoothGps: a phone went away");
        } catch (InterruptedException e) {
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
