package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;

import org.junit.Test;

/**
 * Favourites as a user keeps them: a position saved from the GPS page (18, page 6), mirrored in
 * the phone's landmark store, listed under the collections (30, 1), synced with the stand-in
 * server from the list (page 13, menuIndex 8), shown (5), edited (6) and deleted.
 */
public class FavouritePagesTest {

    /** The program's user id and token. */
    private static final String[] user = new String[2];

    @Test
    public void savedFavouriteIsMirroredSyncedShownEditedAndDeleted() throws Exception {
        saveFix("J2 Quay", "Berth 2");
        assertEquals("Berth 2", landmark("J2 Quay"));
        // A saved favourite stays local until a sync.
        assertFalse(server().indexOf("name=\"J2 Quay\" description=\"Berth 2\"") >= 0);
        openFavourites();
        // sync: page 13 with menuIndex 8; page 13 goes back to the list when the reply is in
        Emulator.command("[136]");
        awaitServer("name=\"J2 Quay\" description=\"Berth 2\"", true);

        // details (5), edit (6), save
        Emulator.select(row(Emulator.waitFor(" J2 Quay\n"), "J2 Quay"));
        Emulator.command("[134]");
        String details = Emulator.waitFor("title=[430]");
        assertTrue(details, details.indexOf(": J2 Quay\n") >= 0 && details.indexOf(": Berth 2\n") >= 0);
        Emulator.command("[133]");
        Emulator.waitFor("title=[17]");
        Emulator.type(1, "Berth 3");
        Emulator.command("[129]");
        // The save shows an alert, closed by OK.
        Emulator.waitFor("text=[517]");
        Emulator.command("OK");
        details = Emulator.waitFor("title=[430]");
        assertTrue(details, details.indexOf(": Berth 3\n") >= 0 && details.indexOf(": Berth 2\n") < 0);

        // delete and confirm (from the details, straight back to the list); the landmark goes, and the next sync takes the deletion to the server
        Emulator.command("[124]");
        Emulator.waitFor("text=[27]");
        Emulator.command("[138]");
        // Back on the list, where the deleted name no longer shows.
        assertEquals(-1, Emulator.waitFor("[136]").indexOf(" J2 Quay\n"));
        // Deleting also removes the landmark.
        assertEquals(null, landmark("J2 Quay"));
        Emulator.command("[136]");
        awaitServer("name=\"J2 Quay\"", false);
    }

    /** From the main menu, saves the GPS page's fix under this name and description (page 6), and back. */
    private static void saveFix(String name, String description) throws Exception {
        Emulator.start();
        // GPS status (18); its save command comes with a fix
        Emulator.command("[249]");
        // The save command appears as command 0 only once GPS has a position.
        Emulator.waitFor("command 0 [129]");
        Emulator.command("[129]");
        Emulator.waitFor("title=[17]");
        Emulator.type(0, name);
        Emulator.type(1, description);
        Emulator.command("[129]");
        Emulator.waitFor("text=[517]");
        Emulator.command("OK");
        Emulator.waitFor("title=[179]");
        Emulator.command("[139]");
        Emulator.waitFor("title=[396]");
    }

    /** Main menu -> collections (30) -> the favourites (1), which page 30 opens itself while they are the only collection. */
    private static void openFavourites() throws Exception {
        // Row 2 of the main menu is the collections page.
        Emulator.select(2);
        // Page 30 shows its own list only while there is more than one collection; otherwise it
        // opens the favourites.
        if (Emulator.waitFor("title=[485]", "[136]").indexOf("title=[485]") >= 0) {
            Emulator.select(0);
        }
        Emulator.waitFor("[136]");
    }

    private static int row(String list, String name) {
        int at = list.indexOf(" " + name + "\n");
        assertTrue(list, at > 0);
        // The number between " row " and the name, such as 3 from "\n row 3 J2 Quay\n".
        return Integer.parseInt(list.substring(list.lastIndexOf(" row ", at) + 5, at));
    }

    /** The description of the landmark of this name in the phone's default store, or null. */
    private static String landmark(String name) throws Exception {
        Enumeration found = LandmarkStore.getInstance(null).getLandmarks(null, name);
        // getLandmarks gives null when nothing matches.
        if (found == null) {
            return null;
        }
        Landmark landmark = (Landmark) found.nextElement();
        // Exactly one landmark may carry the name.
        assertFalse(found.hasMoreElements());
        return landmark.getDescription();
    }

    private static void awaitServer(String text, boolean held) throws Exception {
        String favourites = server();
        // Up to 100 polls of 100 ms, about 10 s, until the text is present or absent as asked.
        for (int i = 0; i < 100 && favourites.indexOf(text) >= 0 != held; i++) {
            Thread.sleep(100);
            favourites = server();
        }
        assertEquals(favourites, held, favourites.indexOf(text) >= 0);
    }

    /** The favourites the stand-in server holds for the program's user (a sync that claims none). */
    private static String server() throws Exception {
        if (user[0] == null) {
            // Read once, inside the program's class loader, where UserDataStore holds the values.
            InProgram.run(User.class, user);
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:12211/xmlfile").openConnection();
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(("<isab-mc2><auth><uin>" + user[0] + "</uin><auth_token>" + user[1] + "</auth_token></auth>"
                + "<user_favorites_request transaction_id=\"ID1\" sync_favorites=\"true\"/></isab-mc2>").getBytes("UTF-8"));
        out.close();
        InputStream in = http.getInputStream();
        StringBuffer reply = new StringBuffer();
        // Each byte becomes one char, so only ASCII replies read correctly.
        for (int c; (c = in.read()) != -1;) {
            reply.append((char) c);
        }
        in.close();
        return reply.toString();
    }

    public static final class User extends InProgram.Check {
        private final String[] user;

        public User(Object user) {
            this.user = (String[]) user;
        }

        void check() {
            // The login and password serve as the uin and auth token of the request.
            user[0] = UserDataStore.getInstance().login;
            user[1] = UserDataStore.getInstance().password;
        }
    }
}
