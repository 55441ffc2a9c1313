package smsnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stands in for the phone's SMS network service (JSR-120 wireless messaging, "sms://" connections),
 * which MicroEmulator's microemu-jsr-120 leaves unimplemented. MicroEmulator loads it with
 * {@code --impl smsnet.SmsNetwork}, and it then serves the "sms" scheme of Connector.open.
 *
 * Every text message sent is accepted and kept in the list of sent messages. One sent to this
 * phone's own number (the system property wmmg.sms.number) with a port ("sms://NUMBER:PORT")
 * arrives, from that number, at the server connection open on that port ("sms://:PORT") a moment
 * later, as the network would deliver it; with no such connection, or sent without a port, it only
 * goes out.
 */
public final class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    /** The system property holding this phone's own number. */
    private static final String NUMBER_PROPERTY = "wmmg.sms.number";

    private static final String SCHEME = "sms://";
    /** How long the network takes to deliver a message. */
    private static final long DELIVERY_MILLIS = 500;

    private static final Map<String, SmsConnection> servers = new HashMap<String, SmsConnection>();
    private static final List<TextMessage> sent = new ArrayList<TextMessage>();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** "sms://NUMBER[:PORT]" opens a client connection, "sms://:PORT" a server connection. */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith(SCHEME)) {
            throw new IllegalArgumentException(name);
        }
        String rest = name.substring(SCHEME.length());
        if (!rest.startsWith(":")) {
            return new SmsConnection(name, null);
        }
        String port = rest.substring(1);
        SmsConnection server = new SmsConnection(null, port);
        synchronized (SmsNetwork.class) {
            if (servers.containsKey(port)) {
                throw new IOException("port " + port + " in use");
            }
            servers.put(port, server);
        }
        return server;
    }

    /** The text messages sent so far, oldest first, as they went out. */
    public static synchronized List<TextMessage> sent() {
        return new ArrayList<TextMessage>(sent);
    }

    static synchronized void close(String port, SmsConnection server) {
        if (servers.get(port) == server) {
            servers.remove(port);
        }
    }

    /** Carries a text message to its address; one to this phone's own port arrives there. */
    static void send(String address, String text) {
        if (address == null || !address.startsWith(SCHEME)) {
            throw new IllegalArgumentException("address " + address);
        }
        Date now = new Date();
        String own = System.getProperty(NUMBER_PROPERTY);
        String number = address.substring(SCHEME.length());
        int colon = number.indexOf(':');
        SmsConnection server = null;
        synchronized (SmsNetwork.class) {
            sent.add(new SmsMessage(address, text, now));
            if (colon >= 0 && number.substring(0, colon).equals(own)) {
                server = servers.get(number.substring(colon + 1));
            }
        }
        if (server != null) {
            final SmsConnection to = server;
            final SmsMessage message = new SmsMessage(SCHEME + own, text, now);
            Thread delivery = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(DELIVERY_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    to.arrive(message);
                }
            }, "SMS delivery");
            delivery.setDaemon(true);
            delivery.start();
        }
    }
}
