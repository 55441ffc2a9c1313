package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map page (2), opened from the main menu: the map description and the tiles under the view
 * come from the stand-in server, and held keys pan and zoom the map, which then loads the tiles of
 * its new view; its commands come from the soft keys. The page is a canvas: the view is read
 * inside the program (the map engine's x is the latitude, its y the longitude).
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
        assertEquals("east-west unchanged", (Long) flat[1], (Long) panned[1], 50);
        assertTrue("moved north: " + flat[0] + " -> " + panned[0], (Long) panned[0] > (Long) flat[0] + 1000);
        assertEquals(flat[2], panned[2]);

        Emulator.hold('5', 600);
        Object[] zoomed = view();
        assertTrue("zoomed in: " + panned[2] + " -> " + zoomed[2], (Float) zoomed[2] < (Float) panned[2] * 0.8f);
        assertTrue("tiles of a finer step: " + opened[3] + " -> " + zoomed[3], (Integer) zoomed[3] < (Integer) opened[3]);

        // The soft keys reach the full-screen map's commands: night mode takes the night map, back leaves.
        Emulator.command("[463]");
        for (int i = 0; i < 50 && !"Stand-in map (en, night)".equals(view()[4]); i++) {
            Thread.sleep(100);
        }
        assertEquals("Stand-in map (en, night)", view()[4]);
        Emulator.command("[120]");
        Emulator.waitFor("Form title=[219]");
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

        public View(Object view) {
            this.view = (Object[]) view;
        }

        void check() throws Exception {
            MapCanvas map = Settings.getInstance().routeController.activeView;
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
            int layer = data.levelToIndex(0);
            int step = data.tileIndexAt(layer, (int) scale);
            int[] tile = new int[2];
            data.computeRange(layer, step, (int) x, (int) y, tile);
            synchronized (world.layers[layer]) {
                for (int i = 0; i < world.layers[layer].size(); i++) {
                    Marker m = (Marker) world.layers[layer].elementAt(i);
                    if (m.limit == step && m.sizes[0] == tile[1] && m.sizes[1] == tile[0]
                            && m.layerAt(0) != null && m.host.isReceived(0)) {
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
