package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Place search as a user runs it against the stand-in server's places: the search form (page 8)
 * with its region (10) and category (11) pickers, the headings of the last search with their hit
 * counts (27), the results ten a page (12), the cities that fit a typed city (31), a hit's
 * details (14) and a hit shown on the map (2). Items and commands are chosen by the phone's keys.
 */
public class SearchTest {

    @Test
    public void searchFormPickersHeadingsPagedResultsAndDetails() throws Exception {
        Emulator.start();
        Emulator.select(1);
        Emulator.waitFor("title=[32]\n item 0 TextField [456]");

        // The region: the picker's top list groups the regions by initial, the sub-list names them.
        Emulator.item(4, null);
        // Three groups, each opening and closing on the same initial; row 1 is H, which holds
        // Hessen.
        Emulator.waitFor("List title=[16]\n row 0 [B-B]\n row 1 [H-H]\n row 2 [R-R]\n");
        Emulator.select(1);
        Emulator.waitFor("row 0 Hessen\n");
        Emulator.select(0);
        Emulator.waitFor("item 4 StringItem null: Hessen {");

        // "a" is in 12 of the 13 places of Hessen's cities; no city is asked for.
        Emulator.type(0, "a");
        Emulator.command("[32]");
        Emulator.waitFor("List title=[460]\n row 0 12 Places\n row 1 0 Cities\n");
        Emulator.select(0);
        String first = Emulator.waitFor("title=Places\n");
        // Ten hits per page, plus item 10, which opens the next page.
        assertEquals(first, 10, count(first, "ImageItem"));
        assertTrue(first, first.indexOf(" item 10 StringItem null: [56] {") >= 0);
        Emulator.item(10, null);
        String second = Emulator.waitFor("item 0 StringItem null: [55] {");
        // 12 hits leave 2 for this page. It has a back item at 0 and no next item.
        assertEquals(second, 2, count(second, "ImageItem"));
        assertTrue(second, second.indexOf("[56]") < 0);

        // The 11th hit in the server's order; its details come from the server.
        Emulator.item(1, "[134]");
        String details = Emulator.waitFor("title=[46]\n");
        assertTrue(details, details.indexOf("\n item 1 StringItem null: Odenwald Tankstelle\n") >= 0);
        assertTrue(details, details.indexOf("\n item 5 StringItem null: Michelstadt\n") >= 0);
        Emulator.command("[128]");
        Emulator.waitFor("item 0 StringItem null: [55] {");
        Emulator.command("[128]");
        Emulator.waitFor("List title=[460]");
        Emulator.command("[125]");
        Emulator.waitFor("title=[32]\n");

        // A category names the form and replaces the typed text: the region's train stations.
        Emulator.command("[15]");
        Emulator.waitFor("List title=[15]\n row 0 ATM\n");
        // Row 24 of the category list is Train Station.
        Emulator.select(24);
        Emulator.waitFor("Form title=Train Station\n");
        Emulator.command("[32]");
        Emulator.waitFor("List title=[460]\n row 0 4 Places\n");
        Emulator.select(0);
        String stations = Emulator.waitFor("title=Places\n");
        assertEquals(stations, 4, count(stations, "ImageItem"));

        // A typed city: its heading lists the cities that fit (31); the one chosen is searched.
        Emulator.command("[128]");
        Emulator.waitFor("List title=[460]");
        Emulator.command("[125]");
        // Heppenheim, the one city of "heim", has no station: chosen, it lists no rows.
        Emulator.type(1, "heim");
        Emulator.command("[32]");
        Emulator.waitFor("row 1 1 Cities");
        Emulator.select(1);
        Emulator.waitFor("Form title=Cities\n item 0 ImageItem null {[131]}\n command");
        Emulator.item(0, null);
        // Waits for either the form or an alert; a form means no alert was raised for the empty
        // result.
        String none = Emulator.waitFor("Form title=Cities\n command", "Alert");
        assertTrue(none, none.startsWith("javax.microedition.lcdui.Form"));
        Emulator.command("[128]");
        Emulator.waitFor("item 0 ImageItem null {[131]}");
        Emulator.command("[128]");
        Emulator.waitFor("List title=[460]");
        Emulator.command("[125]");
        Emulator.type(1, "stadt");
        Emulator.command("[32]");
        Emulator.waitFor("row 1 2 Cities");
        Emulator.select(1);
        Emulator.waitFor("Form title=Cities\n item 0 ImageItem null {[131]}\n item 1 ImageItem");
        // Item 1: the second of the two cities matching "stadt".
        Emulator.item(1, null);
        Emulator.waitFor("Form title=Cities\n item 0 ImageItem null {[222]}");
        Emulator.item(0, "[134]");
        details = Emulator.waitFor("title=[46]\n");
        assertTrue(details, details.indexOf("\n item 1 StringItem null: Michelstadt Bahnhof\n") >= 0);

        // Shown on the map, the station is the view's centre.
        Emulator.command("[128]");
        Emulator.waitFor("Form title=Cities\n item 0 ImageItem null {[222]}");
        Emulator.item(0, "[135]");
        Emulator.waitFor("unnamed.HeaderOverlay");
        // The station's latitude and longitude, compared with the view's X and Y.
        InProgram.run(Centred.class, new double[] {49.6760, 9.0000});
    }

    /**
     * The region picker (10) groups many regions by their first letters, also when the first
     * twenty-odd share one or the last ones do; without regions its only row opens nothing.
     */
    @Test
    public void regionPickerGroupsRegionsAndItsPlaceholderOpensNothing() throws Exception {
        Emulator.start();
        InProgram.run(RegionRanges.class);
    }

    /** A city row (31) or a result row (12) whose text ends in its comma is shown. */
    @Test
    public void rowEndingInACommaIsShown() throws Exception {
        Emulator.start();
        InProgram.run(CommaRow.class);
    }

    /** A wide picture in the details (14) is cut evenly on both sides. */
    @Test
    public void widePictureIsCutEvenlyOnBothSides() throws Exception {
        // each column's red is its x
        BufferedImage wide = new BufferedImage(255, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 255; x++) {
            for (int y = 0; y < 4; y++) {
                // Red equals the column index, so a kept pixel tells which column it came from.
                wide.setRGB(x, y, x << 16);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(wide, "png", png);
        Emulator.start();
        InProgram.run(PictureCut.class, png.toByteArray());
    }

    public static final class RegionRanges extends InProgram.Check {
        void check() {
            Settings settings = Settings.getInstance();
            NamedItem[] regions = settings.regions;
            RingBuffer recent = settings.recentRegions;
            // The picker reads the shared settings, so regions and recent regions are swapped here
            // and put back in finally.
            settings.recentRegions = new RingBuffer(5);
            try {
                settings.regions = null;
                RangeListScreen picker = new RangeListScreen();
                List top = (List) picker.getDisplayable();
                picker.commandAction(List.SELECT_COMMAND, top);
                // With no regions, choosing the only row leaves mode 0 and the same list.
                assertEquals(0, picker.mode);
                assertSame(top, picker.getDisplayable());

                // 60 regions, indices 0 to 59. The 25 A regions split at 9 and 24; B ends at 44, C
                // at 54, D at 59.
                assertArrayEquals(new int[] {9, 24, 44, 54, 59}, ranges("A25 B20 C10 D5"));
                // 12 regions, with small groups merged: A with B ends at 3, C at 5, D at 7, E with
                // F at 11.
                assertArrayEquals(new int[] {3, 5, 7, 11}, ranges("A2 B2 C2 D2 E1 F3"));
            } finally {
                settings.regions = regions;
                settings.recentRegions = recent;
            }
        }

        /** The last region of each range the picker makes of regions named by initial and count. */
        private static int[] ranges(String initials) {
            Vector regions = new Vector();
            String[] groups = initials.split(" ");
            for (int g = 0; g < groups.length; g++) {
                for (int i = 0; i < Integer.parseInt(groups[g].substring(1)); i++) {
                    // Names are the initial plus a letter from a on, so a group of 25 runs to y.
                    regions.addElement(new NamedItem(0, regions.size(), groups[g].charAt(0) + String.valueOf((char) ('a' + i))));
                }
            }
            NamedItem[] routes = new NamedItem[regions.size()];
            regions.copyInto(routes);
            // Set before the picker is built; its range ends are read right after.
            Settings.getInstance().regions = routes;
            return new RangeListScreen().rangeEnds;
        }
    }

    public static final class CommaRow extends InProgram.Check {
        void check() {
            // Both row kinds must make an image for a text ending in a comma.
            assertNotNull(new ListForm2().createImageItem("Main,", null).getImage());
            assertNotNull(new EntryScreen().createImageItem("Main,", null).getImage());
        }
    }

    public static final class PictureCut extends InProgram.Check {
        private final byte[] png;

        public PictureCut(Object png) {
            this.png = (byte[]) png;
        }

        void check() {
            InfoForm details = new InfoForm();
            details.addImageEntry("", png);
            Form form = (Form) details.getDisplayable();
            Image cut = ((ImageItem) form.get(0)).getImage();
            int[] left = new int[1];
            int[] right = new int[1];
            cut.getRGB(left, 0, 1, 0, 0, 1, 1);
            cut.getRGB(right, 0, 1, cut.getWidth() - 1, 0, 1, 1);
            int leftCut = (left[0] >> 16) & 0xFF;
            // The rightmost column is 254, so 254 minus its red counts the columns cut on the
            // right.
            int rightCut = 254 - ((right[0] >> 16) & 0xFF);
            // A 161-pixel target, for example, leaves 94 columns to cut, 47 on each side.
            assertEquals(details.getFormWidth() - 15, cut.getWidth());
            // An odd surplus can only be split with one column more on one side.
            assertTrue(leftCut + " | " + rightCut, Math.abs(leftCut - rightCut) <= 1);
        }
    }

    /** The map view's x and y, in degrees, are the given latitude and longitude. */
    public static final class Centred extends InProgram.Check {
        private final double[] place;

        public Centred(Object place) {
            this.place = (double[]) place;
        }

        void check() {
            Camera view = Settings.getInstance().worldView.activeView.view;
            // 0.0001 degrees of slack for the integer encoding.
            assertArrayEquals(place, new double[] {view.getX() * 360.0 / 4294967296.0, view.getY() * 360.0 / 4294967296.0}, 0.0001);
        }
    }

    private static int count(String text, String part) {
        int n = 0;
        // The search restarts one past each hit, so overlapping occurrences are counted too.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
