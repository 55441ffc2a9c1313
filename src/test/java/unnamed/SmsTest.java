package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * The packet that phones running the program send each other by SMS: the text SmsSender writes,
 * read back by SmsListener into the inbox of received locations.
 */
public class SmsTest {

    static final String FROM = "+46701234567";

    /**
     * A place at 90 degrees north, 45 west (2^30, -2^29 in MC2 units) as packet type F: each
     * coordinate in radians times 10^8, truncated, then the checksum (the coordinates' low bytes
     * XOR 0x57), then six fields each ended by '}'.
     */
    static final String PLACE = "F157079632 -78539816 223 Harbour}}Pier 4}}}See you}";

    @Test
    public void placeAndPositionPacketsReachTheInbox() throws Exception {
        Line line = new Line();
        ImplFactory.registerGCF("sms", line);
        try {
            InProgram.run(RoundTrip.class, line);
        } finally {
            ImplFactory.unregistedGCF("sms", line);
        }
    }

    @Test
    public void corruptedOrForeignTextIsRejected() throws Exception {
        InProgram.run(Rejects.class, new Line());
    }

    public static final class RoundTrip extends Handset.Check {
        private final MessageConnection line;

        public RoundTrip(Object line) {
            this.line = (MessageConnection) line;
        }

        void check() throws Exception {
            Settings.getInstance().searchText = FROM + ":16235";
            int[] at = {1 << 30, -(1 << 29)};
            SmsSender.getInstance().sendPacket(at, new String[] {"Harbour", "", "Pier 4", "", "", "See you"}, 'F');
            TextMessage sent = (TextMessage) line.receive();
            assertEquals("sms://" + FROM + ":16235", sent.getAddress());
            assertEquals(SmsListener.PREFIX + PLACE, sent.getPayloadText());
            UserMessage place = arrive();
            assertEquals(5, place.kind);
            assertEquals("Harbour", place.name);
            assertEquals("Pier 4", place.label);
            assertEquals("See you", place.description);
            assertEquals(at[0], place.x, 8);
            assertEquals(at[1], place.y, 8);

            SmsSender.getInstance().sendPacket(at, new String[] {"Me", "On my way"}, 'D');
            UserMessage position = arrive();
            assertEquals(1, position.kind);
            assertEquals("Me", position.name);
            assertEquals("On my way", position.description);
            assertEquals(at[0], position.x, 8);
        }

        /** The text sent arrives; the newest inbox entry is returned and its notice answered. */
        private UserMessage arrive() throws InterruptedException {
            Settings settings = Settings.getInstance();
            int before = inbox().length;
            new SmsListener(line, settings.platform).run();
            UserMessage[] inbox = inbox();
            assertEquals(before + 1, inbox.length);
            UserMessage newest = inbox[0];
            for (int i = 1; i < inbox.length; i++) {
                if (inbox[i].recordId > newest.recordId) {
                    newest = inbox[i];
                }
            }
            assertTrue(((Alert) InProgram.shown(true)).getString().indexOf(FROM) >= 0);
            settings.mapLayer.handleKey(1);
            InProgram.shown(false);
            return newest;
        }
    }

    public static final class Rejects extends Handset.Check {
        private final MessageConnection line;

        public Rejects(Object line) {
            this.line = (MessageConnection) line;
        }

        void check() throws Exception {
            Settings settings = Settings.getInstance();
            String[] texts = {
                SmsListener.PREFIX + PLACE.replace("157079632", "157079633"),
                "//NOTE" + PLACE,
            };
            for (int i = 0; i < texts.length; i++) {
                ((TextMessage) line).setPayloadText(texts[i]);
                int before = inbox().length;
                new SmsListener(line, settings.platform).run();
                assertEquals(texts[i], before, inbox().length);
                assertEquals(settings.platform.getString((short) 74), InProgram.shown(true).getTitle());
                settings.mapLayer.onPageShown(ScreenController.currentScreen);
                InProgram.shown(false);
            }
        }
    }

    static UserMessage[] inbox() {
        UserMessage[] messages = UserDataStore.getInstance().loadUserMessages();
        return messages == null ? new UserMessage[0] : messages;
    }

    /**
     * A loop-back line of the phone's messaging: the text last sent is the text received, from the
     * address it went to.
     */
    public static final class Line implements ConnectorDelegate, MessageConnection, TextMessage {
        private String url = "sms://" + FROM;
        private String text;

        public Connection open(String name) {
            url = name;
            return this;
        }

        public Connection open(String name, int mode) {
            return open(name);
        }

        public Connection open(String name, int mode, boolean timeouts) {
            return open(name);
        }

        public DataInputStream openDataInputStream(String name) {
            throw new UnsupportedOperationException();
        }

        public DataOutputStream openDataOutputStream(String name) {
            throw new UnsupportedOperationException();
        }

        public InputStream openInputStream(String name) {
            throw new UnsupportedOperationException();
        }

        public OutputStream openOutputStream(String name) {
            throw new UnsupportedOperationException();
        }

        public Message newMessage(String type) {
            return this;
        }

        public Message newMessage(String type, String address) {
            return this;
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() {
            return this;
        }

        public void send(Message message) {
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }

        public String getAddress() {
            return url;
        }

        public void setAddress(String address) {
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String payload) {
            text = payload;
        }
    }
}
