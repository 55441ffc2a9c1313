package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

/**
 * The packet that phones running the program send each other by SMS: the text SmsSender writes,
 * read back by SmsListener into the inbox of received locations. The texts go to this phone's own
 * number on the stand-in SMS network, which delivers them to the program's port.
 */
public class SmsTest {

    /**
     * A place at 90 degrees north, 45 west (2^30, -2^29 in MC2 units) as packet type F: each
     * coordinate in radians times 10^8, truncated, then the checksum (the coordinates' low bytes
     * XOR 0x57), then six fields each ended by '}'.
     */
    static final String PLACE = "F157079632 -78539816 223 Harbour}}Pier 4}}}See you}";

    @Test
    public void placePacketReachesTheInbox() throws Exception {
        // what the network carried; no lambda here: the program's class loader reads this class
        InProgram.run(RoundTrip.class, new Callable<List<TextMessage>>() {
            public List<TextMessage> call() {
                return smsnet.SmsNetwork.sent();
            }
        });
    }

    @Test
    public void corruptedOrForeignTextIsRejected() throws Exception {
        InProgram.run(Rejects.class);
    }

    /** Sent to the own number, the packet is the text above; its notice is shown (and answered) and the inbox holds it. */
    public static final class RoundTrip extends InProgram.Check {
        private final Callable<List<TextMessage>> network;

        public RoundTrip(Object network) {
            this.network = (Callable<List<TextMessage>>) network;
        }

        void check() throws Exception {
            String own = System.getProperty("wmmg.sms.number");
            // The packet must go to this number and port, as the address assertion below checks.
            Settings.getInstance().searchText = own + ":16235";
            // 2^30 and -2^29 units are 90 and -45 degrees, so 2^32 units make a full turn. In
            // radians times 10^8 these truncate to 157079632 and -78539816. Their low bytes give
            // 0x50 ^ 0xD8 ^ 0x57 = 223.
            int[] at = {1 << 30, -(1 << 29)};
            // The inbox may hold earlier messages, so only growth by one is checked.
            int before = inbox().length;
            SmsSender.getInstance().sendPacket(at, new String[] {"Harbour", "", "Pier 4", "", "", "See you"}, 'F');
            List<TextMessage> sent = network.call();
            assertEquals("sms://" + own + ":16235", sent.get(sent.size() - 1).getAddress());
            assertEquals(SmsListener.PREFIX + PLACE, sent.get(sent.size() - 1).getPayloadText());
            assertTrue(((Alert) InProgram.shown(true)).getString().indexOf(own) >= 0);
            UserMessage[] inbox = inbox();
            assertEquals(before + 1, inbox.length);
            // Inbox order is not relied on: the newest message is the one with the highest record
            // id.
            UserMessage place = inbox[0];
            for (int i = 1; i < inbox.length; i++) {
                if (inbox[i].recordId > place.recordId) {
                    place = inbox[i];
                }
            }
            assertEquals(5, place.kind);
            assertEquals("Harbour", place.name);
            assertEquals("Pier 4", place.label);
            assertEquals("See you", place.description);
            // One MC2 unit is about 1.46e-9 radians, so truncating to 10^-8 radians loses up to
            // about 7 units.
            assertEquals(at[0], place.x, 8);
            assertEquals(at[1], place.y, 8);
            Settings.getInstance().screenController.handleKey(1);
            InProgram.shown(false);
        }
    }

    /** A wrong checksum or another program's prefix: the error notice, and nothing in the inbox. */
    public static final class Rejects extends InProgram.Check {
        void check() throws Exception {
            Settings settings = Settings.getInstance();
            // 157079633 has low byte 0x51, so its checksum would be 222, not the 223 left in the
            // text.
            String[] texts = {
                SmsListener.PREFIX + PLACE.replace("157079632", "157079633"),
                "//NOTE" + PLACE,
            };
            for (int i = 0; i < texts.length; i++) {
                int before = inbox().length;
                MessageConnection line = (MessageConnection) Connector.open("sms://" + System.getProperty("wmmg.sms.number") + ":16235");
                TextMessage text = (TextMessage) line.newMessage(MessageConnection.TEXT_MESSAGE);
                text.setPayloadText(texts[i]);
                line.send(text);
                line.close();
                assertEquals(settings.platform.getString((short) 74), InProgram.shown(true).getTitle());
                assertEquals(texts[i], before, inbox().length);
                settings.screenController.onPageShown(ScreenController.currentScreen);
                InProgram.shown(false);
            }
        }
    }

    /**
     * A null result counts as an empty inbox.
     */
    static UserMessage[] inbox() {
        UserMessage[] messages = UserDataStore.getInstance().loadUserMessages();
        return messages == null ? new UserMessage[0] : messages;
    }
}
