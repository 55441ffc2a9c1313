package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Sends places, positions and the site link as text messages to the number in
 * settings.searchText, and keeps the application's port open while the program runs, so that every
 * message arriving there is read by an SmsListener of its own and reaches the inbox.
 * The sends return 0 on success, as the server requests do; a failure throws.
 */
public final class SmsSender implements MessageListener {

    /** The application's port; CommandPage appends it to the number of a position packet. */
    private static final String PORT = "16235";

    /**
     * Created lazily under the class lock, so callers share one port listener.
     */
    private static SmsSender instance;

    private MessageConnection server;
    /** Set once access to messages was refused, so the port is not asked for again. */
    private boolean refused;
    /** The SmsListener threads started, so stop can wait for them. */
    private final Vector receivers = new Vector();

    public static final synchronized SmsSender getInstance() {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    /**
     * Opens the application's port for incoming messages unless it is open or access was refused.
     * A refusal throws SecurityException; a phone without messaging leaves the port closed.
     */
    public final synchronized void open() {
        if (server != null || refused) {
            return;
        }
        try {
            server = (MessageConnection) Connector.open("sms://:" + PORT);
            server.setMessageListener(this);
        } catch (IOException e) {
            // Also reached when registering the listener fails, so a half-opened port is not left
            // behind. SecurityException is not caught and reaches the caller.
            close();
        }
    }

    /** Closes the port; open() opens it again. */
    public final synchronized void close() {
        if (server == null) {
            return;
        }
        try {
            // The listener is removed before closing, so no notification arrives for a closed
            // connection.
            server.setMessageListener(null);
            server.close();
        } catch (IOException e) {
        }
        server = null;
    }

    /** After access to messages was refused: closes the port and opens it no more. */
    public final synchronized void shutdown() {
        refused = true;
        close();
    }

    /**
     * Closes the port. With wait, the listeners already started first finish storing their
     * messages.
     */
    public final void stop(boolean wait) {
        if (wait) {
            Thread[] started;
            // The threads are copied under the lock and joined outside it, so
            // notifyIncomingMessage can still run meanwhile. Threads started after the copy are
            // not waited for.
            synchronized (receivers) {
                started = new Thread[receivers.size()];
                receivers.copyInto(started);
            }
            for (int i = 0; i < started.length; i++) {
                try {
                    started[i].join();
                } catch (InterruptedException e) {
                }
            }
        }
        close();
    }

    /** Each message arriving on the port is read and stored by an SmsListener of its own. */
    public final void notifyIncomingMessage(MessageConnection connection) {
        Thread receiver = new Thread(new SmsListener(connection, Settings.getInstance().platform));
        synchronized (receivers) {
            // Finished threads are pruned here, so the list holds only threads that may still be
            // running.
            for (int i = receivers.size() - 1; i >= 0; i--) {
                if (!((Thread) receivers.elementAt(i)).isAlive()) {
                    receivers.removeElementAt(i);
                }
            }
            receivers.addElement(receiver);
        }
        receiver.start();
    }

    /**
     * Sends a position packet in the form SmsListener reads: the prefix, the type letter, each
     * coordinate in radians times 10^8 followed by a space, the checksum and a space, then each
     * field followed by '}'.
     */
    public final int sendPacket(int[] coords, String[] fields, char type) throws IOException {
        StringBuffer sb = new StringBuffer(SmsListener.PREFIX);
        sb.append(type);
        // The receiver skips one character after a 'D'.
        if (type == 'D') {
            sb.append(' ');
        }
        int checksum = 0;
        for (int i = 0; i < coords.length; i++) {
            // Truncated toward zero, as MenuScreen5.computeMaxLength counts it.
            int coord = (int) (UnitFormatter.binaryAngleToRadians(coords[i]) * 1.0E8);
            sb.append(coord);
            sb.append(' ');
            // Only the low byte of each coordinate counts. For example, 0x1234 and 0x0456 give
            // 0x34 ^ 0x56 = 0x62, and 0x62 ^ 0x57 = 0x35, sent as "53". The result is always 0 to
            // 255.
            checksum ^= coord & 0xFF;
        }
        sb.append(checksum ^ 0x57);
        sb.append(' ');
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i]);
            sb.append('}');
        }
        return send(sb.toString());
    }

    /** Sends a place as plain text for any phone: name, description and the user's text, one a line. */
    public final int sendFormatted(String name, String description, String text) throws IOException {
        StringBuffer sb = new StringBuffer(name);
        sb.append('\n');
        sb.append(description);
        sb.append('\n');
        sb.append(text);
        return send(sb.toString());
    }

    /** Sends the link to the application's site to the number the user typed. */
    public final int sendSiteLink() throws IOException {
        return send(ServerConnector.siteUrl);
    }

    /** Sends the receiver's current position as a position packet with the user's text. */
    public final int sendStatus() throws IOException {
        Settings settings = Settings.getInstance();
        GpsReceiver receiver = GpsReceiver.getInstance();
        int[] coords = { receiver.encodedLat, receiver.encodedLon };
        // The first field is left empty and the second carries the user's last search text.
        String[] fields = { "", settings.lastSearch };
        return sendPacket(coords, fields, 'D');
    }

    /** Sends one text message to "sms://" + settings.searchText. */
    private int send(String text) throws IOException {
        MessageConnection connection =
                (MessageConnection) Connector.open("sms://" + Settings.getInstance().searchText);
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } finally {
            // Closed in finally, so the connection is released even when sending throws.
            connection.close();
        }
        // Always 0; every failure has already thrown.
        return 0;
    }
}
