package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu (page 0) as a user works it: its entries and commands open their pages; the
 * settings menus (page 4) keep a choice that the other pages then use; help (page 29) tells of the
 * page it was opened from.
 */
public class MenuTest {

    /**
     * Each test starts the program again and waits for the main menu, so no test depends on the
     * page another test left open.
     */
    @Before
    public void onMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("title=[396]\n");
    }

    /**
     * What opens and what the user then sees; then the commands that lead back to the menu, each
     * followed by the page it leads to when that is not yet the menu. Help (118) has its own test.
     */
    @Test
    public void entriesAndCommandsOpenTheirPages() throws Exception {
        // Each step holds a row to select ("row n") or a command to give, then the text of the
        // page it opens, then pairs of a command and the page that command opens. A step's last
        // command has no page after it and must lead back to the main menu.
        String[][] walk = {
            {"row 0", "Form title=[219]", "[139]"},               // route planner (3)
            {"row 1", "Form title=[32]\n item 0 TextField [456]", "[139]"}, // search (8)
            {"row 2", "Alert title=[430] text=[494]", "OK"},      // collections (30): the favourites are empty
            {"row 3", "unnamed.HeaderOverlay", "[120]", "Form title=[219]", "[139]"}, // map (2), back by the route planner
            {"row 4", "List title=[94]\n row 0 [116]", "[128]"},  // settings (4)
            {"[248]", "Form title=[5]", "[128]"},                 // activation (15)
            {"[249]", "Form title=[179]", "[139]"},               // GPS status (18)
            {"[309]", "Form title=[309]", "[128]"},               // site link by SMS (21)
            {"[132]", "List title=[393]", "[120]"},               // send a location (24)
            {"[391]", "Form title=[391]", "[128]"},               // received locations (25)
            // Bluetooth GPS search (19): this JVM has no radio, so the search that cannot start finds
            // nothing; searching again shows the intro first
            {"[44]", "Alert title=[587] text=[115]", "OK", "Alert title=[43] text=[45]",
                "[138]", "Alert title=[587] text=[115]", "OK", "Alert title=[43] text=[45]", "[127]"},
        };
        for (String[] step : walk) {
            if (step[0].startsWith("row ")) {
                // substring(4) drops the "row " prefix, leaving the row number.
                Emulator.select(Integer.parseInt(step[0].substring(4)));
            } else {
                Emulator.command(step[0]);
            }
            Emulator.waitFor(step[1]);
            for (int i = 2; i < step.length; i += 2) {
                Emulator.command(step[i]);
                // The main menu is what a step's last command must reach; a command that ends on
                // another page makes this wait fail.
                Emulator.waitFor(i + 1 < step.length ? step[i + 1] : "title=[396]\n");
            }
        }
    }

    /**
     * The metric system picked in the settings (view, units; English starts in yards and miles) is
     * stored, shown as picked when the list opens again, and the GPS status page formats speed and
     * altitude in it.
     */
    @Test
    public void unitSystemPickedInTheSettingsIsKeptAndUsed() throws Exception {
        // Order matters. This call picks row 0 and returns the row shown before, which is 1, the
        // English default.
        assertEquals(1, units(0));
        // -1 picks nothing, so the 0 returned here can only be the pick stored by the first call.
        assertEquals(0, units(-1));
        Emulator.command("[249]");
        // A line ending in " m" is an altitude in metres. It appears only once the status page
        // formats in the picked system.
        String status = Emulator.waitFor(" m\n");
        assertTrue(status, status.indexOf("km/h") >= 0 && status.indexOf("mph") < 0 && status.indexOf(" ft\n") < 0);
        Emulator.command("[139]");
        Emulator.waitFor("title=[396]\n");
    }

    /**
     * Opens settings, view, units; picks the row (none if negative) and backs out to the main
     * menu; returns the row the list showed as picked when it opened.
     */
    private static int units(int row) throws Exception {
        Emulator.select(4);
        Emulator.waitFor("title=[94]");
        Emulator.select(0);
        Emulator.waitFor("title=[116]");
        Emulator.select(1);
        Emulator.waitFor("title=[95]\n row 0 [96]");
        // Read before any row is selected, so it is the choice stored when the list opened.
        int picked = ((List) Emulator.current()).getSelectedIndex();
        if (row >= 0) {
            Emulator.select(row);
        }
        // Three backs: from units, from view and from settings, to the main menu.
        Emulator.command("[128]");
        Emulator.waitFor("title=[116]");
        Emulator.command("[128]");
        Emulator.waitFor("title=[94]");
        Emulator.command("[128]");
        Emulator.waitFor("title=[396]\n");
        return picked;
    }

    /**
     * The settings' password field saves only a name of 5 to 25 characters: a shorter one is
     * refused, also before the user capabilities have come from the server.
     */
    @Test
    public void passwordFieldSaveChecksItsLength() throws Exception {
        Emulator.select(4);
        Emulator.waitFor("title=[94]");
        // The last row of the settings list opens the password menu.
        Emulator.select(((List) Emulator.current()).size() - 1);
        Emulator.waitFor("title=[224]\n row 0 [507]");
        Emulator.select(0);
        Emulator.waitFor("Form title=[507]");
        // Three characters, under the minimum of five.
        Emulator.type(2, "abc");
        Emulator.item(2, "[464]");
        Emulator.waitFor("Alert title=[245] text=[246]");
        Emulator.command("OK");
        Emulator.waitFor("Form title=[507]");
        // The same short entry is refused again with the user capabilities taken away. The finally
        // gives them back even when the wait fails.
        InProgram.run(Capabilities.class, Boolean.TRUE);
        try {
            Emulator.item(2, "[464]");
            Emulator.waitFor("Alert title=[245] text=[246]");
        } finally {
            InProgram.run(Capabilities.class, Boolean.FALSE);
        }
        Emulator.command("OK");
        Emulator.waitFor("Form title=[507]");
        for (String back : new String[] {"title=[224]", "title=[94]", "title=[396]\n"}) {
            Emulator.command("[128]");
            Emulator.waitFor(back);
        }
    }

    /** Takes the user capabilities away (true) or gives them back (false). */
    public static final class Capabilities extends InProgram.Check {
        /**
         * Static, because the run that takes the capabilities away and the run that gives them
         * back build separate instances.
         */
        private static PendingRequest kept;
        private final boolean away;

        public Capabilities(Object away) {
            // An argument other than a Boolean throws ClassCastException here.
            this.away = ((Boolean) away).booleanValue();
        }

        void check() {
            Settings settings = Settings.getInstance();
            if (away) {
                kept = settings.userRights;
                settings.userRights = null;
            } else {
                settings.userRights = kept;
            }
        }
    }

    /** Help shows the help of the page it was opened from, and leads back to that page. */
    @Test
    public void helpTellsOfThePageItWasOpenedFrom() throws Exception {
        Emulator.command("[118]");
        // Help opened from the main menu names that page's title in its first item.
        Emulator.waitFor("title=[474]\n item 0 StringItem : [396]\n");
        Emulator.command("[128]");
        Emulator.waitFor("title=[396]\n");

        Emulator.select(0);
        Emulator.waitFor("title=[219]");
        Emulator.command("[131]");
        // Opened from the route planner, help has another title and names the planner's title.
        Emulator.waitFor("title=[478]\n item 0 StringItem : [219]\n");
        Emulator.command("[128]");
        Emulator.waitFor("title=[219]");
        Emulator.command("[139]");
        Emulator.waitFor("title=[396]\n");
    }

    /** A page that cannot be built leaves the page shown in its place, and its back command works. */
    @Test
    public void pageThatCannotBeBuiltLeavesTheShownPage() throws Exception {
        Emulator.select(1);
        Emulator.waitFor("Form title=[32]");
        // Runs in the program while the search page is shown. The back command afterwards shows
        // the page still works.
        InProgram.run(UnbuiltPage.class);
        Emulator.command("[139]");
        Emulator.waitFor("title=[396]\n");
    }

    /** Id 16 names no page: building it fails. */
    public static final class UnbuiltPage extends InProgram.Check {
        void check() {
            ScreenController pages = Settings.getInstance().screenController;
            int shown = pages.getCurrentPage();
            BasePage page = pages.screens[shown];
            pages.showPage(16, false);
            // A failed build must leave both the current page number and the page object in the
            // screens table unchanged.
            assertEquals(shown, pages.getCurrentPage());
            assertSame(page, pages.screens[shown]);
        }
    }
}
