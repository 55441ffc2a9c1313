package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bearing and arctangent math under route guidance, and the polygon triangulation of the map. */
public class GeometryTest {

    @Test
    public void atanMatchesTheLibraryOverEveryReductionBranch() {
        double[] args = {-50, -2.5, -1, -0.3, 0.1, 0.41, 0.5, 1, 2.4, 2.5, 1000};
        for (int i = 0; i < args.length; i++) {
            assertEquals("atan(" + args[i] + ")", Math.atan(args[i]), Atan.atan(args[i]), 1e-9);
        }
    }

    @Test
    public void bearingIsMeasuredClockwiseFromNorthInEveryQuadrant() {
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
        assertEquals(0.1 + (2 * Math.PI - 6.2), AngleMath.angularDistance(0.1, 6.2), 1e-9);
        assertEquals(1.0, AngleMath.angularDistance(2.0, 1.0), 1e-9);
    }

    @Test
    public void concavePolygonIsCutIntoTrianglesInsideIt() {
        // Counter-clockwise, with a reflex vertex at (3,3) that the ear (0,8),(0,0),(8,0) would swallow.
        int[] l = {0, 0, 8, 0, 8, 2, 3, 3, 2, 8, 0, 8};
        Triangulator t = new Triangulator(l);
        assertTrue(t.triangulate());
        assertEquals(4, t.triangles.length);
        long twiceArea = 0;
        for (int i = 0; i < t.triangles.length; i++) {
            short[] tri = t.triangles[i];
            long cross = (long) (l[tri[1] * 2] - l[tri[0] * 2]) * (l[tri[2] * 2 + 1] - l[tri[0] * 2 + 1])
                    - (long) (l[tri[1] * 2 + 1] - l[tri[0] * 2 + 1]) * (l[tri[2] * 2] - l[tri[0] * 2]);
            assertTrue("triangle " + i + " keeps the polygon's winding", cross > 0);
            twiceArea += cross;
        }
        assertEquals("the triangles cover the polygon exactly", 68, twiceArea);
    }
}
