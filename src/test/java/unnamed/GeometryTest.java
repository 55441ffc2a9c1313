/*
 * Tests the program's own arctangent against Math.atan, and a bearing measured clockwise from
 * north together with the wrapped difference of two angles. It also tests a tilted camera zooming
 * about a screen point, and the cutting of polygons into triangles. Last, it tests the renderer's
 * search for a road's label near a touch point. The polygon cases go through assertCovered, which
 * checks each triangle's winding and the total area by cross products.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The bearing and arctangent math under route guidance, the polygon triangulation of the map and
 * the touch test against its roads.
 */
public class GeometryTest {

    @Test
    public void atanMatchesTheLibraryOverEveryReductionBranch() {
        // Both signs, and magnitudes from 0.1 up to 1000, are each compared with the library to
        // 1e-9.
        double[] args = {-50, -2.5, -1, -0.3, 0.1, 0.41, 0.5, 1, 2.4, 2.5, 1000};
        for (int i = 0; i < args.length; i++) {
            assertEquals("atan(" + args[i] + ")", Math.atan(args[i]), Atan.atan(args[i]), 1e-9);
        }
    }

    @Test
    public void bearingIsMeasuredClockwiseFromNorthInEveryQuadrant() {
        // The first argument is the eastward offset and the second the northward one: (0, 5)
        // points north at 0 and (5, 0) points east at π/2. Results lie in [0, 2π), so (-5, 5)
        // gives 7π/4 rather than -π/4.
        assertEquals(0, AngleMath.atan2(0, 5), 1e-9);
        assertEquals(Math.PI / 4, AngleMath.atan2(5, 5), 1e-9);
        assertEquals(Math.PI / 2, AngleMath.atan2(5, 0), 1e-9);
        assertEquals(3 * Math.PI / 4, AngleMath.atan2(5, -5), 1e-9);
        assertEquals(5 * Math.PI / 4, AngleMath.atan2(-5, -5), 1e-9);
        assertEquals(3 * Math.PI / 2, AngleMath.atan2(-5, 0), 1e-9);
        assertEquals(7 * Math.PI / 4, AngleMath.atan2(-5, 5), 1e-9);
    }

    @Test
    public void angularDistanceWrapsAroundNorth() {
        // 0.1 and 6.2 are about 0.183 apart across north, not 6.1. The second case shows the
        // result is positive whichever angle comes first.
        assertEquals(0.1 + (2 * Math.PI - 6.2), AngleMath.angularDistance(0.1, 6.2), 1e-9);
        assertEquals(1.0, AngleMath.angularDistance(2.0, 1.0), 1e-9);
    }

    @Test
    public void zoomingTheTiltedViewKeepsTheAnchorUnderItsScreenPoint() throws Exception {
        // Makes sure an emulator device exists before the Camera is built.
        Handset.font();
        Camera view = new Camera(100f, new int[] {1000000, 2000000}, 0f);
        view.setPitchMode(true);
        view.horizon = 105;
        view.rebuild();
        // A copy, so the anchor stays fixed whatever later calls do with the returned array.
        long[] anchor = view.screenToGrid(60, 100).clone();
        Thread.sleep(300);
        view.updateTime();
        view.applyZoom(false, anchor[0], anchor[1], 60, 100);
        view.rebuild();
        // The zoom started at 100, so zooming in must leave savedZoom under 80.
        assertTrue("zoomed in", view.savedZoom < 80f);
        int[] at = view.gridToScreen(anchor[0], anchor[1]);
        // After the zoom the anchor must map back to within 2 pixels of (60, 100).
        assertEquals(60, at[0], 2);
        assertEquals(100, at[1], 2);
    }

    @Test
    public void concavePolygonIsCutIntoTrianglesInsideIt() {
        // Counter-clockwise, with a reflex vertex at (3,3) that the ear (0,8),(0,0),(8,0) would swallow.
        assertCovered(new int[] {0, 0, 8, 0, 8, 2, 3, 3, 2, 8, 0, 8}, 68);
        // A dart whose reflex corner (2,2) is its vertex 1, where the 0-2 diagonal runs outside it.
        assertCovered(new int[] {4, 4, 2, 2, 0, 4, 2, 0}, 8);
    }

    /**
     * A polygon of n vertices must give n − 2 triangles. Each triangle's cross product is twice
     * its signed area and must be positive, that is counter-clockwise like the polygon. The
     * products must add up to twice the polygon's area. For the first polygon the shoelace terms
     * are 0 + 16 + 18 + 18 + 16 + 0 = 68. For the dart they are 0 + 8 − 8 + 8 = 8.
     */
    private static void assertCovered(int[] l, long twiceArea) {
        Triangulator t = new Triangulator(l);
        assertTrue(t.triangulate());
        assertEquals(l.length / 2 - 2, t.triangles.length);
        long covered = 0;
        for (int i = 0; i < t.triangles.length; i++) {
            short[] tri = t.triangles[i];
            // The long casts keep the products of large coordinates from overflowing int.
            long cross = (long) (l[tri[1] * 2] - l[tri[0] * 2]) * (l[tri[2] * 2 + 1] - l[tri[0] * 2 + 1])
                    - (long) (l[tri[1] * 2 + 1] - l[tri[0] * 2 + 1]) * (l[tri[2] * 2] - l[tri[0] * 2]);
            assertTrue("triangle " + i + " keeps the polygon's winding", cross > 0);
            covered += cross;
        }
        assertEquals("the triangles cover the polygon exactly", twiceArea, covered);
    }

    @Test
    public void anAreaThatCannotBeCutIsLeftWithoutTriangles() {
        // The same pentagon counter-clockwise and clockwise: no ear turns left in the second.
        int[] ccw = {-2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 10, 6, 4, 10, -2, 6};
        int[] cw = {-2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 6, 4, 10, 10, 6, 8, 0, 0, 0};
        Vector ways = new Vector();
        ways.addElement(ccw);
        ways.addElement(cw);
        // The renderer inserts after each way its Triangulator, or null when the way cannot be
        // cut. Two ways become four entries: the counter-clockwise way gets a Triangulator at
        // index 1 and the clockwise one null at index 3.
        new MapRenderer(null, null, null, null, null, null, 0).triangulatePolygons(ways, null);
        assertEquals(4, ways.size());
        assertTrue(ways.elementAt(1) instanceof Triangulator);
        assertNull(ways.elementAt(3));
    }

    @Test
    public void aTouchFindsTheLabelledRoadWithinItsWidth() {
        Marker tile = new Marker(1, new int[] {0, 0}, 0, 0, new TileKey(0, 0, 0, 0));
        int[] road = {-1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100000, 0};
        // The first entry of the bucket element is the label that findLabelAt returns.
        tile.getBucket(0).addElement(new Object[] {"Ring Road", road, null, new int[] {0}, null});
        MapRenderer renderer = new MapRenderer(null, null, null, null, null, null, 0);
        // At scale 1f a touch at (1000, 300) finds the road's label and one at (1000, 3000) finds
        // none.
        assertEquals("Ring Road", renderer.findLabelAt(1000, 300, tile, 1f));
        assertNull(renderer.findLabelAt(1000, 3000, tile, 1f));
    }
}
