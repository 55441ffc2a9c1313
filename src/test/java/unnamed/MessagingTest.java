package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;

/**
 * Locations sent from page 24: by SMS to this phone's own number on the stand-in SMS network, where
 * they come back into the inbox of received locations (page 25: view, use as destination, delete),
 * and by e-mail through the server to a contact of the address book; and the site link sent by
 * SMS from page 21.
 */
public class MessagingTest {

    @Before
    public void onMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("title=[396]");
    }

    @Test
    public void positionSentBySmsReachesTheInboxWhichShowsUsesAndDeletesIt() throws Exception {
        // The phone's own number, so the SMS sent comes back into this phone's inbox.
        String own = System.getProperty("wmmg.sms.number");
        // By SMS (1), to an address typed in (-1).
        sendMyPosition(1, -1, own);
        // the notice of a location received from this number; OK opens the inbox
        assertTrue(Emulator.waitFor("title=[413]").contains("[414] " + own + "."));
        Emulator.command("[138]");
        // The inbox lists the message with two item commands: [392] to view it and [124] to delete
        // it.
        Emulator.waitFor("title=[391]\n item 0 StringItem null: \nSee you {[392]} {[124]}");
        Emulator.item(0, "[392]");
        Emulator.waitFor("title=[391]\n item 0 StringItem See you\n");
        // its options: the first makes it the route's destination on the planner (page 3)
        Emulator.command("[261]");
        Emulator.waitFor("title=[416]\n row 0 [133]");
        Emulator.select(0);
        Emulator.waitFor("title=[219]");
        // Runs in the program: the planner's destination must now be the position sent.
        InProgram.run(DestinationIsTheSentPosition.class);
        Emulator.command("[139]");
        Emulator.waitFor("title=[396]");
        // deleted from the inbox, which is then empty
        Emulator.command("[391]");
        Emulator.waitFor("title=[391]\n item 0 StringItem null: \nSee you");
        Emulator.item(0, "[124]");
        // Once the message is deleted, the inbox's only item is [390].
        Emulator.waitFor("title=[391]\n item 0 StringItem [390]");
        Emulator.command("[128]");
    }

    @Test
    public void positionSentByEmailReachesTheServer() throws Exception {
        // By server (0), to row 1 of the address book. The list at the contact step shows that row
        // is Carl Ek, whose address MailedPosition expects.
        sendMyPosition(0, 1, null);
        Emulator.waitFor("title=[396]");
        List<String> mailed = navserver.NavServer.mailed();
        // Exactly one mail: this send, and no other.
        assertEquals(1, mailed.size());
        // The mail text is handed to a check run in the program, where the position sent can be
        // read.
        InProgram.run(MailedPosition.class, mailed.get(0));
    }

    @Test
    public void siteLinkIsSentBySmsToTheTypedNumber() throws Exception {
        Emulator.command("[309]");
        Emulator.waitFor("title=[309]");
        Emulator.type(1, "+46700000002");
        Emulator.command("[132]");
        Emulator.waitFor("title=[396]");
        List<TextMessage> sent = smsnet.SmsNetwork.sent();
        // The last message sent is the link. Messages sent earlier may stay in the list.
        TextMessage link = sent.get(sent.size() - 1);
        assertEquals("sms://+46700000002", link.getAddress());
        assertEquals(ServerConnector.siteUrl, link.getPayloadText());
    }

    /**
     * The text step (page 24, state 7) for a place whose name is longer than the text's budget
     * offers a field of one character, cut from its text.
     */
    @Test
    public void textStepForAPlaceWithALongNameIsBuilt() throws Exception {
        InProgram.run(LongNamedPlace.class);
    }

    /**
     * Page 24 from the main menu: my position, by server (0) or SMS (1), to the contact in this row
     * of the phone's address book (stubs/contacts.txt), or (-1) to the address typed, with a text.
     */
    private static void sendMyPosition(int by, int contact, String to) throws Exception {
        Emulator.command("[132]");
        Emulator.waitFor("title=[393]\n row 0 [401]\n");
        Emulator.select(0);
        Emulator.waitFor("title=[394]");
        Emulator.select(by);
        Emulator.waitFor("title=[396]\n row 0 [203]\n row 1 [408]\n");
        // Row 0 leads to the address book, row 1 to an address typed in.
        Emulator.select(contact < 0 ? 1 : 0);
        if (contact < 0) {
            Emulator.waitFor("title=[398]", "title=[316]");
            Emulator.type(0, to);
            Emulator.command("[128]");
        } else {
            // the contacts with an e-mail address (by server) come in from the address book
            Emulator.waitFor("title=[399]\n row 0 Anna Berg\n row 1 Carl Ek\n");
            Emulator.select(contact);
        }
        Emulator.waitFor("title=[400]");
        Emulator.type(0, "See you");
        Emulator.command("[128]");
        Emulator.waitFor("title=[132]");
        Emulator.command("[128]");
    }

    public static final class LongNamedPlace extends InProgram.Check {
        void check() {
            Settings settings = Settings.getInstance();
            Bounds home = settings.homePoint;
            int state = ContactScreen.state;
            int kind = ContactScreen.kind;
            StringBuffer name = new StringBuffer();
            // Adds 8 characters per pass until there are at least 130: 17 passes, 136 characters.
            while (name.length() < 130) {
                name.append("Harbour ");
            }
            settings.homePoint = new StoredRecord(name.toString(), "Quay 2", 0, 0, (short) 0);
            // State 7 and kind 5 build the text step. Both are static, so they are saved above and
            // restored in the finally.
            ContactScreen.state = 7;
            ContactScreen.kind = 5;
            try {
                MenuScreen5 page = new MenuScreen5();
                javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) page.getDisplayable();
                page.update();
                javax.microedition.lcdui.TextField text = (javax.microedition.lcdui.TextField) form.get(0);
                // A name this long leaves one character for the text. The field then holds the
                // first character of string 411.
                assertEquals(1, text.getMaxSize());
                assertEquals(settings.platform.getString((short) 411).substring(0, 1), text.getString());
            } finally {
                settings.homePoint = home;
                ContactScreen.state = state;
                ContactScreen.kind = kind;
            }
        }
    }

    /** The route's destination is the position sent (within the packet's radian rounding). */
    public static final class DestinationIsTheSentPosition extends InProgram.Check {
        void check() {
            Settings settings = Settings.getInstance();
            // The tolerance of 8 allows for the rounding of the position in the packet.
            assertEquals(settings.homePoint.getLatitude(), settings.toPoint.getLatitude(), 8);
            assertEquals(settings.homePoint.getLongitude(), settings.toPoint.getLongitude(), 8);
            assertEquals("See you", settings.toPoint.getDescription());
        }
    }

    /** The e-mail the server sent: to the address, the position named, with the text. */
    public static final class MailedPosition extends InProgram.Check {
        private final String mail;

        public MailedPosition(Object mail) {
            this.mail = (String) mail;
        }

        void check() {
            Bounds sent = Settings.getInstance().homePoint;
            // Each line must appear followed by a newline. The lat and lon lines must also be
            // adjacent, in that order.
            String[] lines = {"email_address=carl@example.org", "signature=See you",
                "local_map_string=" + Settings.getInstance().platform.getString((short) 565),
                "lat=" + sent.getLatitude() + "\nlon=" + sent.getLongitude()};
            for (int i = 0; i < lines.length; i++) {
                assertTrue(mail, mail.indexOf(lines[i] + "\n") >= 0);
            }
        }
    }
}
