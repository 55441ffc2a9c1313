package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The map page (2), opened from the main menu: the map description and the tiles under the view
 * come from the stand-in server, and held keys pan and zoom the map, which then loads the tiles of
 * its new view; its commands come from the soft keys. The page is a canvas: the view is read
 * inside the program (the map engine's x is the latitude, its y the longitude). Also the map's
 * markers, road names and hover text.
 */
public class MapTest {

    @Test
    public void mapShowsTheServersTilesAndHeldKeysPanAndZoomIt() throws Exception {
        Emulator.start();
        Emulator.select(3);
        Emulator.waitFor("unnamed.HeaderOverlay");
        Object[] opened = view();
        assertEquals("the description's map name", "Stand-in map (en, day)", opened[4]);

        Emulator.hold('*', 0);                  // leaves the drive view: the flat map follows the GPS
        Emulator.hold('2', 300);                // a move ends the following
        Object[] flat = view();
        Emulator.hold('2', 600);
        Object[] panned = view();
        // A north pan may drift east-west by at most 50 units.
        assertEquals("east-west unchanged", (Long) flat[1], (Long) panned[1], 50);
        // The engine's x is the latitude, so moving north raises x by more than 1000 units.
        assertTrue("moved north: " + flat[0] + " -> " + panned[0], (Long) panned[0] > (Long) flat[0] + 1000);
        assertEquals(flat[2], panned[2]);

        Emulator.hold('5', 600);
        Object[] zoomed = view();
        // A smaller scale is closer in, and the drop must be at least 20%.
        assertTrue("zoomed in: " + panned[2] + " -> " + zoomed[2], (Float) zoomed[2] < (Float) panned[2] * 0.8f);
        // A finer step has the lower index.
        assertTrue("tiles of a finer step: " + opened[3] + " -> " + zoomed[3], (Integer) zoomed[3] < (Integer) opened[3]);

        // The soft keys reach the full-screen map's commands: night mode takes the night map, back leaves.
        Emulator.command("[463]");
        // Waits up to 5 s for the night description to replace the day one.
        for (int i = 0; i < 50 && !"Stand-in map (en, night)".equals(view()[4]); i++) {
            Thread.sleep(100);
        }
        assertEquals("Stand-in map (en, night)", view()[4]);
        Emulator.command("[120]");
        Emulator.waitFor("Form title=[219]");
    }

    @Test
    public void removingAMarkerTakesEveryMarkerOfItsId() throws Exception {
        MapRenderer renderer = new MapRenderer(null, null, null, null, null, null, 0);
        renderer.addMarker(new int[] {1, 1}, null, 2);
        renderer.addMarker(new int[] {2, 2}, null, 2);
        renderer.addMarker(new int[] {3, 3}, null, 3);
        renderer.removeMarker(2);
        Field f = MapRenderer.class.getDeclaredField("markers");
        f.setAccessible(true);
        Vector left = (Vector) f.get(renderer);
        // Only the id-3 marker remains; it fills three slots, its id first.
        assertEquals(3, left.size());
        assertEquals(new Integer(3), left.elementAt(0));
    }

    @Test
    public void roadNamesWaitWhileTheMapIsFollowed() {
        GameWorld world = new GameWorld(null, null, null, "http://127.0.0.1:12211", "TMap", 0, false);
        Marker tile = new Marker(1, new int[] {0, 0}, 0, 0, new TileKey(0, 0, 0, 0));
        int[] place = {-1, 1, -40, 0, 40, 0, 6400};
        tile.getBucket(0).addElement(new Object[] {"Ring Road", new int[11], null, new int[] {0}, place});
        // While the map is followed, labels are not laid out and no tile is requested.
        assertFalse(tile.layoutLabels(world, true));
        assertEquals(0, world.tiles.size());
    }

    @Test
    public void aLineBreakInTheHoverTextEndsItsRow() throws Exception {
        InProgram.run(WrappedText.class);
    }

    /** Inside the program, for its fonts: the rows the map's hover text is drawn in, top first. */
    public static final class WrappedText extends InProgram.Check {
        void check() {
            final Vector rows = new Vector();
            Graphics g = new Graphics() {
                public void setFont(Font font) { }
                public void setColor(int rgb) { }
                public void fillRect(int x, int y, int w, int h) { }
                public void drawString(String s, int x, int y, int anchor) {
                    // Inserting at 0 reverses the draw order; the rows are drawn bottom first, so
                    // the list ends top first.
                    rows.insertElementAt(s.trim(), 0);
                }
            };
            new MapRenderer(null, null, null, null, null, null, 0).drawWrappedText(g, 0, 240, 120, 300, "Town Hall\nMain Street");
            assertEquals(Arrays.asList("Town Hall", "Main Street"), rows);
        }
    }

    /**
     * A map font strip (glyph 0 five pixels wide, glyph 1 the three-pixel space it breaks at)
     * holds any number of lines, and wraps its first line at the first width, the rest at the second.
     */
    @Test
    public void mapFontStripHoldsManyLinesAndWrapsItsFirstLineAtItsOwnWidth() {
        short[] offsets = {0, 5};
        byte[] widths = {5, 3};
        // Each odd entry (-2) is one line break, so 24 breaks make 25 lines.
        int[] lines = new int[49];
        for (int i = 1; i < lines.length; i += 2) {
            lines[i] = -2;
        }
        // 25 lines of height 10 with 2 between them and none after the last: 12 × 25 - 2 = 298.
        assertEquals((10 + 2) * 25 - 2, new TextStrip(null, lines, offsets, widths, 10, 1, 2).totalHeight);

        TextStrip words = new TextStrip(null, new int[] {0, 0, 1, 0, 0, 1, 0, 0}, offsets, widths, 10, 1, 2);
        words.wrap(12, 40, 2, 0);
        assertEquals("two lines", (10 + 2) * 2 - 2, words.totalHeight);
    }

    /** Once the view's tile has arrived: the view's x, y, scale and tile step, and the map's name. */
    private static Object[] view() throws Exception {
        Object[] view = new Object[5];
        InProgram.run(View.class, view);
        return view;
    }

    /**
     * Waits until the base-layer tile under the view's centre, at the step of the view's scale,
     * has come from the server and is parsed, and records the view.
     */
    public static final class View extends InProgram.Check {
        private final Object[] view;

        /**
         * Public and taking Object, because InProgram looks up the constructor by Object.class.
         */
        public View(Object view) {
            this.view = (Object[]) view;
        }

        void check() throws Exception {
            MapCanvas map = Settings.getInstance().worldView.activeView;
            // Up to 100 polls of 100 ms, about 10 s.
            for (int i = 0; i < 100 && !loaded(map, map.world); i++) {
                Thread.sleep(100);
            }
            assertTrue("the tile under the view arrived", loaded(map, map.world));
            view[4] = map.world.getMapName();
        }

        private boolean loaded(MapCanvas map, GameWorld world) {
            Filter data = world.getMapData();
            if (data == null) {
                return false;
            }
            long x = map.view.getX();
            long y = map.view.getY();
            float scale = map.view.savedZoom;
            int layer = data.layerIndexOf(0);
            // The scale's fraction is dropped before the step is picked.
            int step = data.tileIndexAt(layer, (int) scale);
            int[] tile = new int[2];
            data.computeRange(layer, step, (int) x, (int) y, tile);
            // Holds the layer Vector's lock, so its size and elements stay consistent during the
            // loop.
            synchronized (world.layers[layer]) {
                for (int i = 0; i < world.layers[layer].size(); i++) {
                    Marker m = (Marker) world.layers[layer].elementAt(i);
                    // computeRange gives the tile in the order opposite to the marker's sizes,
                    // hence tile[1] against sizes[0]. The tile counts only once layer 0 is parsed
                    // and received.
                    if (m.limit == step && m.sizes[0] == tile[1] && m.sizes[1] == tile[0]
                            && m.layerAt(0) != null && m.host.isReceived(0)) {
                        // The view is recorded only when the tile matched, so each value belongs
                        // to a loaded view.
                        view[0] = new Long(x);
                        view[1] = new Long(y);
                        view[2] = new Float(scale);
                        view[3] = new Integer(step);
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
