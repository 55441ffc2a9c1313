/*
 * Renders a map frame onto a 240 by 320 screen through a camera's 4x4 projection matrix, along
 * with labels, markers, a player arrow, a compass and a scale bar. Each way is an Object[] holding
 * a label, an int[] spec (an 11-int header followed by x,y grid pairs), a Triangulator, a layer id
 * and a slot for this frame's result. drawObjects culls each way against the viewport and, in
 * tilted mode, flags the vertices behind the viewer. It then fills areas from their triangle
 * lists, strokes lines through drawPath and drawSegment, and queues point icons and labels. The
 * queues are flat Vectors of pairs, triples or larger groups that stay filled until their clear
 * method runs; drawLabelTexts, drawImageOverlays and drawLabels draw them. Projected coordinates
 * are centred on the origin and shifted by (120,160) when drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    //#############################################################################
    //#  VARIABLES
    //#############################################################################


    public GameWorld imageLoader;
    /**
     * Target of every draw call except drawPlayerArrow, drawIcon and drawWrappedText, which take
     * their own Graphics.
     */
    private Graphics graphics;
    /**
     * Used by drawPlayerArrow and drawCompass; drawObjects, drawSegment, drawPath and
     * fillTriangles use the Camera passed to them instead.
     */
    private Camera camera;

    /**
     * Filled by drawObjects in groups of five per visible point: label anchor, second anchor,
     * label text (may be null), the Marker and an int[] holding the layer. Emptied only by
     * clearPendingLabels.
     */
    public Vector pendingLabels;
    /**
     * Filled in groups of four per labelled area: low-corner screen point, high-corner screen
     * point, label text and an int[] holding header slot 4 of the way. Emptied only by
     * clearCallouts.
     */
    public Vector callouts;

    // labels are stored as two consecutive elements in the list:
    // a String and a [int,int] element with the position
    private Vector labelTexts; // pairs of label texts and positions
    /**
     * Read back in steps of two by drawImageOverlays, so the position always has to come right
     * before its image.
     */
    private Vector imageOverlays; // pairs of positions and images drawn on top of the map
    /**
     * Each entry is {left, top, width, height} in screen pixels, added by tryReserveBox when a
     * label fits.
     */
    private Vector occupiedBoxes; // keeping tabs on the already drawn labels

    /**
     * Copied from the camera's savedZoom at the start of each drawObjects call; drawPath passes it
     * to drawSegment to scale line widths.
     */
    public float zoom;

    /**
     * Upper screen limit for the player arrow; an arrow tip at or above this y is not drawn.
     */
    private int clipTop;


    private Vector markers; // Markers drawn at level 15

    /**
     * Drawn by drawIcon when the icon is not selected.
     */
    private Image iconPrimary;
    /**
     * Drawn by drawIcon when selected is true.
     */
    private Image iconSecondary;
    public Image background;
    /**
     * Drawn directly below background by drawBackground.
     */
    private Image backgroundBottom;
    /**
     * Each entry is {gridX, gridY, screenX, screenY, width, height}. The grid pair stops a point
     * being labelled twice, and the screen box is used for overlap tests against later point
     * labels.
     */
    private Vector labelBounds;

    /**
     * Holds two corners as x,y pairs: first in screen units, then, when tilted, replaced by their
     * grid positions. Their connecting line separates vertices in front of the viewer from those
     * behind.
     */
    private long[] viewBounds;
    /**
     * Unit direction from the second corner in viewBounds to the first; zero when the camera is
     * not tilted.
     */
    private float[] viewOffset;

    /**
     * Gates longest-segment tracking in drawSegment and route labels in drawObjects; both stay off
     * until this is set to true.
     */
    public boolean labelsEnabled = false;

    /**
     * Selects a row of scaleSteps and the conversion in drawScaleBar: 0 metres, 1 yards, 2 feet.
     */
    public int unitSystem;

    /**
     * Scratch vector for the outline widening in drawSegment; it is reassigned to whatever
     * Config.normalize returns.
     */
    private float[] tmpVector = new float[2];
    /**
     * Scratch pair in grid units: a vertex minus the second viewBounds corner.
     */
    private long[] tmpLongs = new long[2];
    /**
     * Normalized form of tmpLongs, compared with viewOffset by a 2D cross product.
     */
    private float[] tmpFloats = new float[2];
    /**
     * Only ever incremented, once per polygon that triangulates successfully.
     */
    private int triangulatedCount;

    /**
     * Static but filled in the constructor, so every new instance rewrites the three rows with its
     * own step arrays.
     */
    private static final int[][] scaleSteps = new int[3][];

    /**
     * Sorted ascending; drawScaleBar picks an entry from here as the bar's length, so the order
     * must be kept.
     */
    private int[] metricScaleSteps = // in meters
    {
        2, 4, 6, 8, 10, 20, 40, 60, 80, 100,
        200, 400, 600, 800, 1000, 2000, 4000, 6000, 8000, 10000,
        20000, 40000, 60000, 80000, 100000, 200000, 400000, 600000, 800000, 1000000
    };

    /**
     * Ascending; the entries from 17600 on are whole multiples of 1760 yards, which drawScaleBar
     * can print in miles.
     */
    private int[] yardScaleSteps = // in yards
    {
        2, 4, 6, 8, 10, 20, 40, 60, 80, 100,
        200, 400, 600, 800, 1000, 2000, 4000, 6000, 8000, 10000,
        17600, 35200, 52800, 70400, 88000, 176000, 352000, 528000, 704000, 881000,
        1320000
    };

    /**
     * Ascending; the entries from 5280 on are multiples of 5280 feet, which drawScaleBar can print
     * in miles once the distance is large enough.
     */
    private int[] feetScaleSteps = // in feet
    {
        5, 10, 20, 40, 60, 80, 100, 200, 400, 600,
        800, 1000, 2000, 4000, 5000, 5280, 10560, 15840, 21120, 26400,
        52800, 105600, 158400, 211200, 264000, 528000, 1056000, 1584000, 2112000, 2640000,
        3960000
    };

    /**
     * Scratch grid vector between the two viewBounds corners, normalized into viewOffset.
     */
    private long[] delta = new long[2];
    /**
     * When true, drawWrappedText uses the grey box with white text instead of the light box with
     * black text.
     */
    public boolean darkMode = false;
    /**
     * Holds six x,y points per thick segment: two per end for the quad edges, then one cap tip for
     * each end. It is projected in place and, being static, shared by all instances.
     */
    private static int vertexBuffer[] = new int[12];

    //#########################################################
    //#  CONSTRUCTOR
    //#########################################################

    public MapRenderer(Graphics g, Camera camera, Image background, Image backgroundBottom, Image iconPrimary, Image iconSecondary, int unitSystem) {
        // imageLoader is not set here; it must be assigned before drawObjects meets a point or
        // before setClipTop is called, as both dereference it.
        this.camera = camera;
        this.graphics = g;
        clipTop = 0;
        triangulatedCount = 0;

        markers = new Vector();
        labelTexts = new Vector();
        imageOverlays = new Vector();

        pendingLabels = new Vector();

        // the background image for the map
        this.background = background;
        this.backgroundBottom = backgroundBottom;

        this.iconPrimary = iconPrimary;
        this.iconSecondary = iconSecondary;
        viewOffset = new float[2];
        // Screen-space bottom corners relative to the screen centre: (-120,160) is bottom-left and
        // (120,160) is bottom-right. drawObjects resets them every frame.
        viewBounds = new long[]
        {
            -120L, 160L,
            120L, 160L
        };

        callouts = new Vector();

        labelBounds = new Vector();
        occupiedBoxes = new Vector();

        this.unitSystem = unitSystem;

        // Row index matches unitSystem, so drawScaleBar can index scaleSteps[unitSystem] directly.
        scaleSteps[0] = metricScaleSteps;
        scaleSteps[1] = yardScaleSteps;
        scaleSteps[2] = feetScaleSteps;
    }

    /**
     * Turns the Vector into alternating (way, Triangulator-or-null) entries, so callers must read
     * it in steps of two after this call. Only type -2 areas with at least three vertices are
     * triangulated. A failure or an exception leaves null in the slot, so callers can skip filling
     * that area.
     */
    public final void triangulatePolygons(Vector ways, MapLayer currentLayer) {
        Triangulator triangulator;
        int[] coords;
        int type;

        // The loop bound is re-read on every pass because each iteration inserts one element; the
        // extra i++ below steps over that inserted element.
        for (int i = 0; i < ways.size(); i++) {
            // Null is what gets inserted for non-areas and for areas that fail.
            triangulator = null;

            // The first header int is the way type: -1 line, -2 area, -3 point.
            type = ((int[]) ways.elementAt(i))[0];

            // defensive: if there are too few coordinates
            // skip this one
            if (type == -2 && ((int[]) ways.elementAt(i)).length - 11 >= 6) {
                // The header is 11 ints, so the first vertex sits at indices 11 and 12.
                int[] way = ((int[]) ways.elementAt(i));

                // drop a duplicate closing vertex before triangulation
                if (way[11] == way[way.length - 2] && way[12] == way[way.length - 1]) {
                    // If the last x,y pair repeats the first vertex, the last two ints are left
                    // off. For example, a 19-int array holding a closed square of five pairs
                    // yields 8 coordinates, four vertices.
                    coords = new int[((int[]) ways.elementAt(i)).length - 11 - 2];
                } else {
                    coords = new int[((int[]) ways.elementAt(i)).length - 11];
                }

                // Copies only the vertex pairs, so the Triangulator's vertex indices count from
                // the first vertex and not from the header.
                System.arraycopy((int[]) ways.elementAt(i), 11, coords, 0, coords.length);

                // The Triangulator receives a fresh array, so the way array itself is not touched.
                triangulator = new Triangulator(coords);
                try {
                    // A false result is treated like an exception: the slot gets null and the area
                    // is not filled.
                    if (triangulator.triangulate()) {
                        triangulatedCount++;
                    } else {
                        triangulator = null;
                    }
                } catch (Exception e) {
                    System.out.println("Triangulation failed: Please fix polygons on server");
                    e.printStackTrace();
                    triangulator = null;
                }
            }
            // Add our prepared Triangulator to the ways Vector, after the polygon element.
            ways.insertElementAt(triangulator, i + 1);
            // Without this step the loop would next read the just-inserted Triangulator and fail
            // on the int[] cast.
            i++;
        }
    }

    //---------------------------------------------------
    //#  draws vectors and labels, with the Triangulator paint mechanism    
    //#---------------------------------------------------

    public final void drawObjects(Marker paintThis, int level, int subPass, int firstSubPass, int[] viewport, int horizon, boolean moved, Vector routeLabels, boolean renderShadows, Camera cam) {
        // drawSegment reads this field through drawPath, so it must be set before any path is
        // drawn.
        this.zoom = cam.savedZoom;

        // determine our current viewport corners (for culling)
        viewBounds[0] = -120L;
        // These resets are needed because the tilted branch overwrites the array with grid
        // coordinates from the last frame.
        viewBounds[1] = 160L;
        viewBounds[2] = 120L;
        viewBounds[3] = 160L;

        // Rows 0, 1 and 3 of this matrix are used by all projection helpers below; column 2 is
        // never read because map points have no height.
        float[][] projection = cam.getMatrix(true);

        // When tilted, a plane through the bottom screen edge splits the map. Vertices on the far
        // side are flagged and later clipped rather than projected.
        boolean tilted = cam.tilted;
        if (tilted) {
            // The screenToGrid results are copied out immediately, before the second call.
            long[] corner = cam.screenToGrid((int) viewBounds[0], (int) viewBounds[1]);
            viewBounds[0] = corner[0];
            viewBounds[1] = corner[1];
            corner = cam.screenToGrid((int) viewBounds[2], (int) viewBounds[3]);
            viewBounds[2] = corner[0];
            viewBounds[3] = corner[1];
            // calculate viewing direction vector
            delta[0] = viewBounds[0] - viewBounds[2];
            delta[1] = viewBounds[1] - viewBounds[3];
            // The direction runs from the bottom-right grid corner toward the bottom-left one; the
            // cross products against it below decide front or back.
            Config.normalizeInto(delta, viewOffset);
        } else {
            viewOffset[0] = 0;
            viewOffset[1] = 0;
        }

        // May return null for an empty level, which is turned into a count of zero.
        Object[] layerRoot = paintThis.getBucketCache(level);

        int paintCount;

        if (layerRoot != null) {
            paintCount = layerRoot.length;
        } else {
            paintCount = 0;
        }
        {
            // Each entry is Object[]{label, int[] spec, Triangulator, int[] layer, per-frame
            // result}.
            for (int iDx = 0; iDx < paintCount; iDx++) {
                // The spec header: [0] type, [1] width, [2] color, [3] line type or outline color,
                // [4] area value, [6] zoom limit, [7..10] minX, maxX, minY, maxY.
                Object[] wayArray = ((Object[]) layerRoot[iDx]);
                // Visibility is decided per layer by the Marker, before any projection work.
                int layer = ((int[]) wayArray[3])[0];

                // Spec coordinates stay in grid units; every projection below works on a copy,
                // because the helpers overwrite their input.
                int[] lineSpec = ((int[]) wayArray[1]);

                // clean up any remainders from the last paint cycle
                wayArray[4] = null;

                // A hidden layer still has its result slot cleared above, so consumers do not see
                // a stale position.
                if (!paintThis.isVisible(layer)) {
                    continue;
                }

                // The type decides which branches run: points below, areas only in sub-pass 1,
                // lines in every sub-pass.
                int wayType = lineSpec[0];

                // while rendering shadows, only areas are drawn
                if (wayType != -2 && renderShadows) {
                    // Shadow rendering draws area fills only, so lines and points are skipped.
                    continue;
                }

                // points are skipped in pass 0 unless the marker's mode is set
                if (wayType == -3 && subPass == 0 && paintThis.mode == 0) {
                    // A point is handled in sub-pass 0 only when the Marker's mode is non-zero;
                    // otherwise it is handled in the other sub-passes.
                    continue;
                }

                // Positive widths are scaled by zoom in drawSegment; negative ones are taken as
                // absolute.
                int lineWidth = lineSpec[1];
                int color = lineSpec[2];

                int lineType = lineSpec[3];
                int minX = lineSpec[7];
                int maxX = lineSpec[8];
                int minY = lineSpec[9];
                // Culling uses strict comparisons. Areas and lines need their bounding box to
                // overlap the viewport {minX, maxX, minY, maxY}; points need their single vertex
                // strictly inside it.
                int maxY = lineSpec[10];

                // Both anchors stay null for lines and for areas while shadows are drawn.
                int[] trgPt = null;
                int[] nodePt = null;

                // if the way's bounding box (or the point itself) lies within the current viewport
                if ((wayType == -3 || (minX < viewport[1] && maxX > viewport[0] && minY < viewport[3] && maxY > viewport[2]))
                        && (wayType != -3 || (lineSpec[11] < viewport[1] && lineSpec[11] > viewport[0] && lineSpec[12] < viewport[3] && lineSpec[12] > viewport[2]))) {
                    // save which vertices have been behind the viewer
                    byte[] visible = null;
                    // Sign of the cross product; negative means the vertex is behind the viewer.
                    float direction = 0;
                    // The visible array is built only in tilted mode; drawPath and fillPolygon
                    // read it only then, and it is null otherwise.
                    if (tilted) {
                        // construct a bit-coded array. 8 points per byte+1 byte for evt. spillover.
                        visible = new byte[((((lineSpec.length - 11) >> 1) / 8) + ((((lineSpec.length - 11) >> 1)) % 8 > 0 ? 1 : 0))];
                        // detect if any of the vertices are in the back
                        boolean anyPointBack = false;
                        // One bit per vertex, vertex k in byte k/8, bit k%8. For example, 10
                        // vertices need 2 bytes and vertex 9 is bit 1 of byte 1.
                        for (int i = 11; i < lineSpec.length; i += 2) {
                            // The vertex is taken relative to the bottom-right grid corner, then
                            // normalized so that only its direction matters.
                            int px = lineSpec[i];
                            int py = lineSpec[i + 1];
                            tmpLongs[0] = px - viewBounds[2];
                            tmpLongs[1] = py - viewBounds[3];
                            // Normalizing keeps the cross product to a sine, so only its sign is
                            // used and no threshold needs tuning to distance.
                            Config.normalizeInto(tmpLongs, tmpFloats);

                            // The cross product of the edge direction with the vertex direction
                            // gives the side of the bottom-edge line the vertex lies on.
                            direction = Config.cross2D(viewOffset, tmpFloats);

                            // Vertices exactly on the line (zero) count as in front.
                            if (direction < 0) {
                                anyPointBack = true;
                                // A point has one vertex, so one hit is enough to drop it.
                                if (wayType == -3) {
                                    break;
                                }
                                //lets start at 0
                                int poiNum = (i - 11) >> 1;
                                // set a bit to indicate that the vertex is behind the viewer
                                visible[poiNum / 8] |= (1 << (poiNum % 8)); // set
                            }
                        }
                        // a point behind the viewer is not drawn
                        if (anyPointBack && wayType == -3) {
                            // The point is dropped before its anchors, icon or pending-label entry
                            // are created.
                            continue;
                        }
                    }

                    //  -----------------------------------------------
                    //#    LABELS
                    //  -----------------------------------------------

                    if (wayType == -3) {
                        // The header bounding box gives the two anchor points for a point's label,
                        // its low corner (7, 9) and its high corner (8, 10).
                        trgPt = new int[]
                        {
                            maxX, maxY
                        };
                        // The low corner becomes the label anchor and the high corner the
                        // secondary anchor; for a point the header box is used, not the vertex
                        // itself.
                        nodePt = new int[]
                        {
                            minX, minY
                        };

                        // project them to screenspace
                        if (cam.tilted) {
                            // Tilted mode needs the perspective divide; flat mode uses the cheaper
                            // affine form.
                            projectPoints(trgPt, projection);
                            projectPoints(nodePt, projection);
                        } else {
                            projectPointsSimple(trgPt, projection);
                            projectPointsSimple(nodePt, projection);
                        }

                        // move both points to screenspace
                        nodePt[0] += 120;
                        // Shifting by (120,160) turns centred projected coordinates into screen
                        // pixels on a 240 by 320 canvas.
                        nodePt[1] += 160;
                        trgPt[0] += 120;
                        trgPt[1] += 160;
                        // move points a few pixels
                        trgPt[0] += 23;
                        // The secondary anchor moves 23 pixels right and the label anchor 23
                        // pixels up.
                        nodePt[1] -= 23;
                    }

                    // Stays null when the point has no icon name or the loader returns none; then
                    // no overlay is queued, but the position and labels still are.
                    Image icon = null;

                    // A second type check, so this block runs only for points.
                    if (wayType == -3) {
                        // draw the point only within its zoom range; -1 means always
                        int pointZoom = lineSpec[6];
                        // The limit is compared to the current zoom value: a point shows while the
                        // zoom value is at or below its limit. For example, a limit of 4 shows the
                        // point at zoom 3 and hides it at zoom 5.
                        if (pointZoom >= this.zoom || pointZoom == -1) {
                            // draw the point on the map
                            String iconName = GameWorld.lookupString(((int[]) wayArray[1])[1]);

                            // Header slot 1 (the width for lines) is used here as the icon name
                            // key.
                            if (iconName != null) {
                                // Requires imageLoader to be assigned; there is no null check on
                                // the loader itself.
                                icon = imageLoader.getImage(iconName);
                            }

                            // Grid position of the point's single vertex; the icon overlay is
                            // projected later in drawImageOverlays.
                            int[] gridPos = new int[]
                            {
                                lineSpec[11], lineSpec[12]
                            };
                            // create an image overlay for it
                            if (icon != null) {
                                // The stored array is projected again each time drawImageOverlays
                                // runs, because drawImageAt projects a copy.
                                addImageOverlay(gridPos, icon);
                            }
                            // The result slot carries the type and the grid position of the point,
                            // not a screen position.
                            wayArray[4] = new int[]
                            {
                                -3, gridPos[0], gridPos[1]
                            };

                            // Only line types 23 to 30 inclusive get a drawn text label; other
                            // points still get a pending-label entry.
                            String pointLabel = (String) wayArray[0];
                            // The zoom test repeats the enclosing one and is always true here.
                            if (pointLabel != null && lineType < 31 && lineType > 22 && (pointZoom >= this.zoom || pointZoom == -1)) {
                                // These shifts are applied on top of the 23-pixel moves above, so
                                // the anchors end 10 pixels left and 11 down, and 11 left and 10
                                // down.
                                nodePt[0] -= 10;
                                nodePt[1] += 11;
                                trgPt[0] -= 11;
                                trgPt[1] += 10;

                                // add the label for rendering unless it overlaps another one
                                if (!containsLabelBound(gridPos[0], gridPos[1])) {

                                    // Label size in the bold font. The box is centred on the
                                    // anchor's x and hangs below its y, matching
                                    // overlapsLabelBounds.
                                    int w = Config.boldFont.stringWidth(pointLabel);
                                    // Only the text is skipped on overlap.
                                    int h = Config.boldHeight;
                                    // The bound is still recorded below, so this point is not
                                    // considered again until clearLabelBounds runs.
                                    if (!overlapsLabelBounds(w, h, nodePt[0], nodePt[1])) {
                                        labelTexts.addElement(pointLabel);
                                        labelTexts.addElement(nodePt);
                                    }
                                    // Registering the grid position even when the text was dropped
                                    // stops the same point from being tested again in later passes
                                    // of the frame.
                                    addLabelBound(gridPos[0], gridPos[1], nodePt[0], nodePt[1], w, h);
                                }
                            }

                            // The same nodePt array is also queued in labelTexts, so both queues
                            // see one shared position.
                            pendingLabels.addElement(nodePt);
                            pendingLabels.addElement(trgPt);
                            pendingLabels.addElement(pointLabel);
                            pendingLabels.addElement(paintThis);
                            // The layer is wrapped in a one-element array, keeping every group of
                            // five made of objects only.
                            pendingLabels.addElement(new int[]
                                    {
                                        layer
                                    });
                        }
                    }

                    //  -----------------------------------------------
                    //#    POLYGONS
                    //  -----------------------------------------------

                    // if this is an area, fill the area
                    if ((subPass == 1) && (wayType == -2)) {
                        // The anchors are needed only for callouts, which are skipped while
                        // shadows are drawn.
                        if (!renderShadows) {
                            // only compute the label box if we are not currently rendering shadows
                            trgPt = new int[]
                            {
                                maxX, maxY
                            };
                            // The anchors are projected from the area's bounding box corners, not
                            // from any vertex.
                            nodePt = new int[]
                            {
                                minX, minY
                            };

                            // transform coordinates
                            if (cam.tilted) {
                                // Same projection split as for points: perspective when tilted,
                                // affine when flat.
                                projectPoints(trgPt, projection);
                                projectPoints(nodePt, projection);
                            } else {
                                projectPointsSimple(trgPt, projection);
                                projectPointsSimple(nodePt, projection);
                            }

                            // The same (120,160) shift as for points, without the extra pixel
                            // moves.
                            nodePt[0] += 120;
                            nodePt[1] += 160;
                            trgPt[0] += 120;
                            trgPt[1] += 160;
                        }

                        // Areas queue a callout group instead of a text label; the null and shadow
                        // checks keep nodePt from being null here.
                        String areaLabel = (String) wayArray[0];
                        if (areaLabel != null && !renderShadows) {
                            // The group is read in fours: two screen points, the text and the area
                            // value.
                            callouts.addElement(nodePt);
                            callouts.addElement(trgPt);
                            callouts.addElement(areaLabel);
                            // Header slot 4 travels with the callout as a one-element array.
                            callouts.addElement(new int[]
                                    {
                                        lineSpec[4]
                                    });
                        }

                        // is this item triangulated? then paint the polygon
                        Triangulator t = (Triangulator) wayArray[2];

                        // Stays null for areas that failed triangulation; such areas get no fill
                        // but still get a callout and a result slot.
                        int[] polygon = null;

                        if (t != null) {
                            // A fresh copy, because both fill paths project the coordinates in
                            // place and the spec must keep grid units for the next frame.
                            polygon = new int[lineSpec.length - 11];

                            // Triangle indices count vertices from the first pair, so the header
                            // is left off here too.
                            System.arraycopy(lineSpec, 11, polygon, 0, polygon.length);
                            // Tilted fills need the per-vertex flags to clip triangles that cross
                            // behind the viewer.
                            if (tilted) {
                                // visible is non-null here because it is built whenever tilted is
                                // true.
                                fillPolygon(t, polygon, color, visible, projection);
                            } else {
                                // firstSubPass 0 and -1 draw the extra one-pixel-shifted copy of
                                // each triangle.
                                fillTriangles(cam, t, polygon, color, projection, firstSubPass == 0 || firstSubPass == -1);
                            }
                        }

                        // skip the rest if we are drawing shadows here
                        if (renderShadows) {
                            // While shadows are drawn, areas neither get a centre pin nor leave a
                            // result.
                            continue;
                        }

                        // middle of bounding box
                        float[] center = new float[]
                        {
                            (minX >> 1) + (maxX >> 1), (minY >> 1) + (maxY >> 1)
                        };

                        // project middle of the bounding box for icon position
                        if (tilted) {
                            // Projects floats so the centre keeps sub-pixel precision until the
                            // int cast below.
                            projectFloats(center, projection);
                        } else {
                            // Halving each coordinate before adding keeps the sum within int
                            // range.
                            projectFloatsSimple(center, projection);
                        }

                        // setup array for dropping a pin onscreen
                        wayArray[4] = new int[]
                        {
                            -2, (int) center[0], (int) center[1]
                        };
                    } else if (wayType == -1) {
                        // The path label is used only when a longest segment was recorded.
                        String pathLabel = (String) wayArray[0];
                        // Filled by drawSegment: [0] the longest grid length seen, [1] and [2] its
                        // midpoint. A value of -1 in [0] means nothing was recorded.
                        int[] longestSegment =
                        {
                            -1, -1, -1
                        };
                        // Stays null outside sub-pass 1, so drawSegment then skips the
                        // screen-length tracking.
                        int[] longestScreenSegment = null;
                        // Layout: [0] type -1, [1] header slot 6, [2..5] screen endpoints of the
                        // longest projected segment, [6] its squared length, starting at -1 so any
                        // segment beats it.
                        if (subPass == 1) {
                            // save the corner coordinates for the segment with the largest dx,dy
                            if ((longestScreenSegment = (int[]) wayArray[4]) == null) {
                                // The result slot was cleared at the top of the loop, so a new
                                // array is made here.
                                longestScreenSegment = new int[]
                                {
                                    -1, lineSpec[6], 0, 0, 0, 0, -1
                                };
                            } else {
                                // Resetting [6] to -1 makes the next drawSegment call record its
                                // segment unconditionally.
                                longestScreenSegment[0] = -1;
                                longestScreenSegment[1] = lineSpec[6];
                                longestScreenSegment[2] = 0;
                                longestScreenSegment[3] = 0;
                                longestScreenSegment[4] = 0;
                                longestScreenSegment[5] = 0;
                                longestScreenSegment[6] = -1;
                            }
                        }

                        // draw a path
                        if (cam.tilted) {
                            // Sub-pass 0 is the outline pass, drawn with header slot 3 as the
                            // color and outline set; sub-pass 1 draws the line in its own color.
                            drawPath(lineSpec, 11, lineWidth, (subPass == 0 ? lineType : color), subPass == 0, visible, horizon,
                                    projection, viewBounds, longestSegment, null, longestScreenSegment, cam, false);
                        } else {
                            // Flat mode passes no visibility or bounds, since no vertex can be
                            // behind the viewer, and draws the one-pixel backdrop copy only when
                            // firstSubPass is 0.
                            drawPath(lineSpec, 11, lineWidth, (subPass == 0 ? lineType : color), subPass == 0, null, horizon,
                                    projection, null, longestSegment, null, longestScreenSegment, cam, firstSubPass == 0);
                        }

                        // The tilt and Config conditions match the ones drawSegment uses to fill
                        // longestSegment.
                        if (labelsEnabled == true && (!tilted || Config.enabled) && longestSegment[0] != -1 && pathLabel != null) {
                            // Each route label is a pair of the text and the midpoint of the
                            // longest segment, in grid units.
                            routeLabels.addElement(new Object[]
                                    {
                                        pathLabel, new int[]
                                        {
                                            longestSegment[1], longestSegment[2]
                                        }
                                    });
                        }

                        if (subPass == 1) {
                            // Exposes the longest on-screen segment to readers of the result slot
                            // after the frame.
                            wayArray[4] = longestScreenSegment;
                        }
                    }
                } // if in bbox
            }
        }

        // -------------------------------------------------------------
        //#  draw Markers
        // -------------------------------------------------------------

        // draw our current Marker vector on the map, only for level 15
        if (level == 15 && subPass == 0 && !renderShadows) {
            // markers holds triples (Integer id, int[] grid position, Image), hence the step of
            // three.
            for (int marker = 0; marker < markers.size(); marker += 3) {
                // The position is tested strictly inside the viewport before projecting.
                int[] data = (int[]) markers.elementAt(marker + 1);
                // The image sits in the third slot of each triple.
                Image icon = (Image) markers.elementAt(marker + 2);

                if (data[0] < viewport[1] && data[0] > viewport[0] && data[1] < viewport[3] && data[1] > viewport[2]) {
                    // drawImageAt always applies the perspective divide, even in flat mode.
                    drawImageAt(data, icon, projection);
                }
            }
        }
    }

    //#########################################################
    private boolean overlapsLabelBounds(int bxW, int bxH, int bxX, int bxY) {
        // Boxes are centred on their x and extend down from their y, so only half the width goes
        // to each side.
        int w = bxW >> 1;
        int ax1 = bxX - w;
        int ax2 = bxX + w;
        int ay1 = bxY;
        int ay2 = bxY + bxH;

        // Compares against every bound recorded this frame, including those whose text was
        // dropped.
        int len = labelBounds.size();
        for (int i = 0; i < len; i++) {
            int[] bounds = (int[]) labelBounds.elementAt(i);
            int curPinX = bounds[2];
            int curPinY = bounds[3];
            int curTxtWidth = bounds[4];
            int curTxtHeight = bounds[5];

            // Each stored bound is rebuilt from its screen anchor and size the same way.
            int bx1 = curPinX - (curTxtWidth >> 1);
            int bx2 = curPinX + (curTxtWidth >> 1);
            int by1 = curPinY;
            int by2 = curPinY + curTxtHeight;

            // the two boxes overlap
            if ((ax2 >= bx1) && (ax1 <= bx2) && (ay2 >= by1) && (ay1 <= by2)) {
                // The checks are inclusive, so boxes that merely touch count as overlapping. For
                // example, width 40 at x 100 and x 140 share the edge x 120.
                return true;
            }
        }
        // No stored box intersects, so the caller may draw its label.
        return false;
    }

    //#########################################################
    private boolean tryReserveBox(int bxW, int bxH, int bxX, int bxY) {
        // Unlike overlapsLabelBounds, this box is anchored at its top-left corner.
        int ax1 = bxX;
        int ax2 = bxX + bxW;
        int ay1 = bxY;
        int ay2 = bxY + bxH;

        // Every box reserved since the last clearOccupiedBoxes call is checked.
        int len = occupiedBoxes.size();
        for (int i = 0; i < len; i++) {
            int[] bounds = (int[]) occupiedBoxes.elementAt(i);
            int bx1 = bounds[0];
            int bx2 = bounds[0] + bounds[2];
            int by1 = bounds[1];
            int by2 = bounds[1] + bounds[3];

            // the two boxes overlap
            if ((ax2 >= bx1) && (ax1 <= bx2) && (ay2 >= by1) && (ay1 <= by2)) {
                // True means the space is taken and nothing is reserved, the opposite of what the
                // name suggests; drawLabel draws only on false.
                return true;
            }
        }
        // no overlap, safe to append position and size to occupied Vector
        occupiedBoxes.addElement(new int[]
                {
                    ax1, ay1, bxW, bxH
                });
        // The box was appended just above, so the next call avoids it.
        return false;
    }

    //#########################################################
    //#  Draw Arrow pointing to our current position
    //#########################################################

    public final void drawPlayerArrow(int playerX, int playerY, float heading, Graphics g) {
        // Any exception in the projection or drawing is caught and the arrow is skipped for this
        // call.
        try {
            // Distance in pixels from the projected position to the front point that sets the
            // arrow's orientation.
            int pointerSize = 13;
            // transform the players position to screen projection
            int[] pointerTip = camera.gridToScreen(playerX, playerY);
            // gridToScreen gives centred coordinates, so (120,160) maps them to screen pixels.
            int tipX = pointerTip[0] + 120;
            int tipY = pointerTip[1] + 160;

            // if the pointer is beyond the viewport, dont bother to draw it
            if (tipX > 0 && tipX < 240) {
                // The tip must lie below clipTop and above the bottom edge at 320.
                if (tipY > clipTop && tipY < 320) {
                    // The heading is taken relative to the camera's, so the arrow turns with the
                    // map.
                    float direction = heading - camera.heading;
                    double sin = Math.sin(direction);
                    double cos = Math.cos(direction);
                    // Worked case, heading equal to camera heading: sin 0, cos 1, so the front
                    // point is 13 pixels straight above the tip.
                    int frontX = (int) (pointerSize * sin) + tipX;
                    int frontY = (int) (-pointerSize * cos) + tipY;
                    // Each shape point is moved back by the front offset; in the worked case the
                    // left and right corners land at (-10,+13) and (+10,+13) from the tip.
                    int leftX = (int) (-10.0 * cos) + tipX - (frontX - tipX);
                    int leftY = (int) (-10.0 * sin) + tipY - (frontY - tipY);
                    int rightX = (int) (10.0 * cos) + tipX - (frontX - tipX);
                    int rightY = (int) (10.0 * sin) + tipY - (frontY - tipY);
                    // In the worked case the inner notch is at (0,+8) from the tip.
                    int ptX = (int) (5.0 * sin) + tipX - (frontX - tipX);
                    int ptY = (int) (-5.0 * cos) + tipY - (frontY - tipY);
                    // In the worked case the rear point is at (0,-7), so the arrow points up,
                    // opposite to its two base corners.
                    int rearX = (int) (20.0 * sin) + tipX - (frontX - tipX);
                    int rearY = (int) (-20.0 * cos) + tipY - (frontY - tipY);

                    // The two halves share the notch-to-rear edge and use two shades.
                    g.setColor(0xB2ADF4);
                    // Left half first, then the right half with the darker fill.
                    g.fillTriangle(leftX, leftY, ptX, ptY, rearX, rearY);
                    g.setColor(0x756CF7);
                    g.fillTriangle(rightX, rightY, ptX, ptY, rearX, rearY);
                }
            }
        } catch (Exception e) {
        }
    }

    //#########################################################
    //#  Draw a compass that shows our current heading
    //#########################################################
    public final void drawCompass(int shift) {
        // north arrow (blue)
        if (camera.tilted) {
            // Coordinates are fixed around x 120 with shift moving the shape vertically; the
            // compass is not rotated by heading.
            graphics.setColor(0x243D69);
            // Layout: outer right base, top tip, outer left base, inner notch, as four x,y pairs.
            int[] compassPnts = new int[8];

            // The tilted shape is 50 pixels wide and 35 tall above y 160 + shift.
            compassPnts[0] = 145;
            compassPnts[1] = (160 + shift);
            compassPnts[2] = 120;
            compassPnts[3] = (160 + shift - 35);

            compassPnts[4] = 95;
            compassPnts[5] = (160 + shift);
            compassPnts[6] = 120;
            compassPnts[7] = (160 + shift - 11);

            // Right and left halves both run between the notch and the tip.
            graphics.fillTriangle(compassPnts[0], compassPnts[1], compassPnts[2], compassPnts[3], compassPnts[6], compassPnts[7]);
            graphics.fillTriangle(compassPnts[4], compassPnts[5], compassPnts[6], compassPnts[7], compassPnts[2], compassPnts[3]);

            // inner 
            compassPnts[0] = 142;
            compassPnts[1] = (160 + shift - 2);
            compassPnts[2] = 120;
            compassPnts[3] = (160 + shift - 31);

            compassPnts[4] = 98;
            compassPnts[5] = (160 + shift - 2);
            compassPnts[6] = 120;
            compassPnts[7] = (160 + shift - 14);

            // The inner shape, a few pixels smaller, is drawn over the outer one to leave a
            // border; its two halves use two different fills.
            graphics.setColor(0xB2ADF4);
            graphics.fillTriangle(compassPnts[0], compassPnts[1], compassPnts[2], compassPnts[3], compassPnts[6], compassPnts[7]);
            graphics.setColor(0x243D69);
            graphics.fillTriangle(compassPnts[4], compassPnts[5], compassPnts[6], compassPnts[7], compassPnts[2], compassPnts[3]);
        } // if tilted
        else {
            // The flat shape is smaller, 20 wide and 20 tall, with no inner layer.
            int[] compassPnts = new int[8];

            // Points keep the same order as the tilted shape.
            compassPnts[0] = 130;
            compassPnts[1] = (160 + shift);
            compassPnts[2] = 120;
            compassPnts[3] = (160 + shift - 20);

            compassPnts[4] = 110;
            compassPnts[5] = (160 + shift);
            compassPnts[6] = 120;
            compassPnts[7] = (160 + shift - 4);

            // Two halves in two shades, like the player arrow.
            graphics.setColor(0xB2ADF4);
            graphics.fillTriangle(compassPnts[0], compassPnts[1], compassPnts[2], compassPnts[3], compassPnts[6], compassPnts[7]);
            graphics.setColor(0x756CF7);
            graphics.fillTriangle(compassPnts[4], compassPnts[5], compassPnts[6], compassPnts[7], compassPnts[2], compassPnts[3]);
        }
    }

    //#################################################################
    //#  paints all Labels, its position is taken from the Vector
    //#################################################################
    public final void drawLabels(Vector labels, boolean globalScale) {
        // thread safe painting
        if (labels != null) {
            // Holds the Vector's lock while reading, so writers locking the same Vector cannot
            // change it during the loop.
            synchronized (labels) {
                // The size is read once under the lock; entries are Object[]{content, int[] box,
                // int[] {type, x, y}}.
                int len = labels.size();
                // Each entry is drawn on its own; there is no overlap test here.
                for (int readIndex = 0; readIndex < len; readIndex++) {

                    // Content is a String for type -2 and an int[] picture for type -1.
                    Object[] marker = (Object[]) labels.elementAt(readIndex);
                    // type and screen position of this entry
                    int[] source = (int[]) marker[2];
                    // With globalScale, entries whose y lies more than 50 above the centre are
                    // skipped.
                    if (globalScale && source[2] < -50) {
                        // Skipped entries draw nothing at all.
                        continue;
                    }

                    // set a default
                    graphics.setColor(Config.frameCount);

                    // display the item
                    switch (source[0]) {
                        // Text labels get a framed box, using box = {minX, maxX, minY, maxY}
                        // relative to the screen centre.
                        case -2:

                            // the text of the label
                            String label = (String) marker[0];
                            // The bold font must be set before drawString, since other methods
                            // change the font.
                            graphics.setFont(Config.boldFont);
                            // The box's width is box[1] minus box[0] and its height box[3] minus
                            // box[2].
                            int[] as = (int[]) marker[1];

                            // framed box behind the label
                            int startX = as[0] + 120;
                            // Outer white rectangle first.
                            graphics.setColor(0xffffff);
                            // Only box[0] and box[2] locate the frame.
                            int startY = as[2] + 160;
                            // This outer fill forms the one-pixel border left around the inner
                            // fill.
                            graphics.fillRect(startX, startY, as[1] - as[0], as[3] - as[2]);
                            graphics.setColor(0x4444ff);
                            // The inner fill is inset one pixel on every side, so the frame needs
                            // width and height of at least 2.
                            graphics.fillRect(startX + 1, startY + 1, as[1] - as[0] - 2, as[3] - as[2] - 2);

                            // regular label
                            graphics.setColor(0xffffff);
                            // The text anchor comes from the source array, independent of the box.
                            graphics.drawString(label, (source[1] + 120), (source[2] + 160), Graphics.TOP | Graphics.LEFT);
                            break;

                        // Picture entries are skipped unless the content really is an int[].
                        case -1:
                            // the entry carries raw RGB data: width, height, then pixels
                            if (marker[0] instanceof int[]) {
                                // Layout: [0] width, [1] height, then width times height ARGB
                                // pixels from index 2.
                                int[] pictureData = (int[]) marker[0];
                                // Offset 2 skips the size ints; alpha is processed so transparent
                                // pixels show the map beneath.
                                graphics.drawRGB(pictureData, 2, pictureData[0], source[1] + 120, source[2] + 160, pictureData[0], pictureData[1], true);
                            }
                            break;
                        default:
                            break;
                    } // switch wayType
                } // for labels.size
            } // synchronized
        }
    }

    //#################################################################
    //#  paint ONE image at a projected position
    //#################################################################  
    public final void drawImageAt(int[] pos, Image nodePin, float[][] perspTransl) {
        // project the POI coordinates to screen coordinates
        int[] arPt = new int[]
        {
            pos[0], pos[1]
        };
        // The copy protects the caller's grid position, which stays valid for the next frame.
        projectPoints(arPt, perspTransl);
        // draw the POI image at its coordinate            
        graphics.drawImage(nodePin, arPt[0] + 120, arPt[1] + 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    //#################################################################
    //#  Draws an icon, the selected or the regular one
    //#################################################################
    public final void drawIcon(int centerX, int centerY, Graphics g, boolean selected) {
        // Both images are centred on the given point.
        if (selected) {
            g.drawImage(iconSecondary, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // The unselected path draws the primary image.
        g.drawImage(iconPrimary, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    // render a wrapped text into a box
    public final void drawWrappedText(Graphics g, int left, int right, int top, int bottom, String text) {
        // Trimming drops leading spaces, which would otherwise produce an empty first word.
        text = text.trim();
        // At most 16 rows; more text than that is not drawn.
        final int LINES = 16;
        // maximum row width
        int wth = 170;

        // adjust current font
        g.setFont(Config.boldFont);
        // Index of the next character not yet placed in a row.
        int unfoldedIdx = 0;
        // Rows are preallocated so append never meets a null.
        StringBuffer rows[] = new StringBuffer[LINES];

        // All 16 rows are filled with empty buffers.
        for (int j = 0; j < rows.length; j++) {
            rows[j] = new StringBuffer();
        }
        // After the loop this counts the rows used; it sizes the box and the drawing loop.
        int rowIdx = 0;
        // Shared with the outer loop condition: the text is done once the last word's end reaches
        // the text length.
        int wordEnd = 0;
        // break up text into lines
        for (; wordEnd < text.length() && rowIdx < rows.length; rowIdx++) {
            // Width in pixels of the current row, measured after each word.
            int curLbWdth = 0;
            // Words are added until the row reaches 170 pixels or the text runs out.
            while (unfoldedIdx < text.length() && curLbWdth < wth) {
                // add to line until text width exceeds the row width
                wordEnd = text.indexOf(" ", unfoldedIdx);
                // A newline before the next space ends the word at the newline instead.
                int newLine = text.indexOf((char) 0x0a, unfoldedIdx);
                // MAX_VALUE makes the min below and the newline tests pick the space.
                if (newLine == -1) {
                    newLine = Integer.MAX_VALUE;
                }
                // No further space means the word runs to the end of the text.
                if (wordEnd < 0) {
                    wordEnd = text.length();
                }

                // Example with "ab cd": the first pass takes "ab" and moves unfoldedIdx to 3; the
                // second finds no space, so wordEnd is 5 and it takes "cd".
                String word = text.substring(unfoldedIdx, Math.min(newLine, wordEnd));
                // Skips the separator that ended the word, space or newline.
                unfoldedIdx = (newLine >= wordEnd ? wordEnd + 1 : newLine + 1);

                // word too big to fit in this line: start the next line
                if (curLbWdth + word.length() > wth) {
                    // The word goes onto the next row.
                    rowIdx++;
                }
                // A trailing space is added after every word, including the last.
                rows[rowIdx].append(word + " ");
                // a line break after the word: the next word starts the next line
                if (newLine < wordEnd) {
                    // A newline moves the next word to a new row even if this row has space left.
                    rowIdx++;
                }
                // The measure uses the row now being written, so a fresh row after a break starts
                // small.
                curLbWdth = Config.boldFont.stringWidth(rows[rowIdx].toString());
            }
        }
        // The box color follows darkMode; the text color below does too.
        if (darkMode) {
            g.setColor(0x797979);
        } else {
            g.setColor(0x9999ff);
        }
        // The box is anchored on bottom and grows upward 20 pixels per row, 22 pixels per row
        // tall, so it reaches a little below bottom.
        g.fillRect(left, bottom - (20 * rowIdx), right - left, 22 * rowIdx);

        if (darkMode) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x000000);
        }
        // Rows are drawn bottom up, 20 pixels apart, centred between left and right.
        for (int z = 0; z < rowIdx; z++) {
            // z counts from the bottom, so the last filled row is drawn lowest, just above the
            // bottom edge.
            g.drawString(rows[rowIdx - z - 1].toString(), left + ((right - left) >> 1), bottom - 7 - 20 * z, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * The images are only stored here; they show from the next drawBackground call on.
     */
    public final void setTheme(boolean darkMode, Image background, Image backgroundBottom) {
        this.darkMode = darkMode;
        this.background = background;
        this.backgroundBottom = backgroundBottom;
    }

    //#########################################################
    //#  Paint Background region
    //#########################################################	
    public final void drawBackground() {
        // How far the top image is pulled up: its height minus 80, clamped to 0 to 20. For
        // example, a height of 90 gives 10 and a height of 200 gives 20.
        int clip = background.getHeight() - 80;
        // The clamp keeps the shift within the 0 to 20 pixel range.
        if (clip > 20) {
            clip = 20;
        } else if (clip < 0) {
            clip = 0;
        }
        // Moving up by clip hides that many rows off the top.
        graphics.drawImage(background, 0, 0 - clip, Graphics.TOP | Graphics.LEFT);
        // The bottom image starts where the shifted top image ends.
        graphics.drawImage(backgroundBottom, 0, background.getHeight() - clip, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Applies the same clip formula as drawBackground so the arrow limit matches the drawn image.
     */
    public final void updateClip() {
        int clip = background.getHeight() - 80;
        if( clip > 20 )
        {
            clip = 20;            
        }
        else if( clip < 0 )
        {
            clip = 0;
        }
        // Passes the bottom edge of the shifted top image to setClipTop, which also forwards it to
        // imageLoader.
        setClipTop(background.getHeight()-clip);
    }

    //#################################################################
    //#  Draw a Scalebar
    //#################################################################
    public final void drawScaleBar(int barX, int barY, float zoom) {
        // Stays empty if unitSystem is outside 0 to 2.
        String barLabel = "";
        // Ground length of 40 pixels in the chosen unit, rounded down.
        int roundedDistance = 0;
        // Replaced below by the pixel width of the chosen step.
        int widthPix = 40;
        // Ground length in metres covered by 40 pixels at this zoom.
        float groundDistance = 40 * zoom;

        // Set once the distance passes a mile, which switches the label to miles.
        boolean bigUnit = false;

        // Metres are used as they are; yards and feet are converted from metres.
        if (unitSystem == 0) {
            // Example: zoom 2.5 gives 100 metres.
            roundedDistance = (int) (Math.floor(groundDistance / 1));
        } else if (unitSystem == 1) {
            // Metres divided by metres-per-yard gives yards.
            roundedDistance = (int) (Math.floor(groundDistance / 0.9144f));
        } else if (unitSystem == 2) {
            // Metres times feet-per-metre gives feet.
            roundedDistance = (int) (Math.floor(groundDistance * 3.2808f));
        }

        // switch to bigger units?
        if ((unitSystem == 1 && roundedDistance > 1760) || // 1 mile
                (unitSystem == 2 && roundedDistance > 5280)) { // 1 mile
            // The mile switch affects only the label text, not the step choice.
            bigUnit = true;
        }

        // The step is 0 until the loop finds one, and stays 0 if none fits.
        int stepDistance = 0;

        // Picks the step just below the first step larger than the distance. Example: 100 m gives
        // step index 9 (100) since index 10 (200) is larger. If the distance exceeds every step
        // but the last, stepDistance stays 0 and the bar has no width.
        for (int i = 0; i < scaleSteps[unitSystem].length - 1; i++) {
            // Continuing the example: 100 metres stops at index 9 because 200 is larger, so the
            // bar shows 100 metres.
            if (scaleSteps[unitSystem][i + 1] > roundedDistance) {
                // Steps run ascending, so the first break gives the largest step not above the
                // next one.
                stepDistance = scaleSteps[unitSystem][i];
                break;
            }
        }

        // width for the bar in pixels
        if (unitSystem == 0) {
            // Continuing the example: 100 metres at zoom 2.5 is 40 pixels.
            widthPix = (int) (Math.floor(stepDistance / zoom));
        } else if (unitSystem == 1) {
            // Yards are turned back into metres before dividing by zoom.
            widthPix = (int) (Math.floor(stepDistance * 0.9144f / (zoom)));
        } else if (unitSystem == 2) {
            // Feet become metres with 0.3048.
            widthPix = (int) (Math.floor(stepDistance * 0.3048f / (zoom)));
        }

        // reference point for the bar is its right side
        barX -= widthPix;
        // The bar sits 27 pixels above barY.
        barY -= 27;

        // ONE bar, two enclosing colored rectangles
        graphics.setColor(0xffffff);
        // The white body is 4 pixels tall with the black frame drawn over it.
        graphics.fillRect(barX, barY, widthPix - 1, 4);
        // The same black is used for the frame and the two filled quarters.
        graphics.setColor(0x000000);
        // Frame over the body, same size.
        graphics.drawRect(barX, barY, widthPix - 1, 4);
        // First quarter, black and one pixel taller.
        graphics.fillRect(barX, barY, widthPix >> 2, 5);
        // Third quarter, leaving the second and fourth white, so the bar alternates.
        graphics.fillRect(barX + (widthPix >> 1), barY, widthPix >> 2, 5);

        // distance -- from meters to right unit
        if (unitSystem == 0) {
            // Whole kilometres from 1000 metres up, using integer division.
            if (stepDistance >= 1000) {
                barLabel = Integer.toString(stepDistance / 1000) + " km";
            } else {
                barLabel = Integer.toString(stepDistance) + " m";
            }
        } else if (unitSystem == 2) {
            // 0.00018939393 is 1/5280, feet to miles; a result that floors to 0 falls back to a
            // fixed feet text.
            if (bigUnit && (int) Math.floor(stepDistance * 0.00018939393f) == 0) {
                // A fixed text for the case where the mile count floors to zero.
                barLabel = "5000 feet";
            } else if (bigUnit) {
                barLabel = Integer.toString((int) Math.floor(stepDistance * 0.00018939393f)) + " miles";
            } else {
                barLabel = Integer.toString(stepDistance) + " feet";
            }
        } else if (unitSystem == 1) {
            // 0.0005681818 is 1/1760. Example: 1800 yards picks the 1000 step, which floors to 0
            // miles and prints the fixed text.
            if (bigUnit && (int) (Math.floor(stepDistance * 0.0005681818f)) == 0) {
                // A fixed text, shown only when the distance passed a mile but the step is under
                // one.
                barLabel = "1000 yards";
            } else if (bigUnit) {
                barLabel = Integer.toString((int) (Math.floor(stepDistance * 0.0005681818f))) + " miles";
            } else {
                barLabel = Integer.toString(stepDistance) + " yards";
            }
        }

        // paint the distance above the bar, right-aligned near its right end
        graphics.setColor(Config.frameCount);
        // The label font is set here, so the caller's font is not kept.
        graphics.setFont(Config.plainFont);
        // Right-aligned 5 pixels in from the bar's right end, with its bottom on the bar's top.
        graphics.drawString(barLabel, barX + widthPix - 5, barY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    //#########################################################
    //#  Draw an arrow that shows our current heading
    //#########################################################
    public final void drawHeadingArrow(int basePointX, int basePointY, float heading) {
        // The heading is in radians and turned by a quarter turn. Example: heading 0 gives sin 1
        // and cos 0, so the tip lands 12 pixels to the right of the base point.
        float angle = (float) ((Math.PI / 2) - heading);
        // Computed once and shared by all four points.
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);

        // In the heading-0 example, left and right sit 6 pixels above and below the base point.
        int leftX = (int) ((-6) * cos + basePointX);
        int leftY = (int) ((-6) * sin + basePointY);
        int rightX = (int) ((6) * cos + basePointX);
        int rightY = (int) ((6) * sin + basePointY);
        // Tip, 12 pixels ahead along the turned heading.
        int ptX = (int) ((12) * sin + basePointX);
        int ptY = (int) ((-12) * cos + basePointY);
        // Rear point, 12 pixels behind.
        int rearX = (int) ((-12) * sin + basePointX);
        int rearY = (int) ((12) * cos + basePointY);

        // The rear half is white, the front half red.
        graphics.setColor(0xffffff);
        // The rear triangle uses left, right and the rear point.
        graphics.fillTriangle(leftX, leftY, rightX, rightY, rearX, rearY);
        graphics.setColor(0xff0000);
        // The front triangle uses the same left and right points.
        graphics.fillTriangle(leftX, leftY, rightX, rightY, ptX, ptY);

        // The black outline traces all five edges of both triangles.
        graphics.setColor(0x000000);
        graphics.drawLine(leftX, leftY, ptX, ptY);
        graphics.drawLine(ptX, ptY, rightX, rightY);
        graphics.drawLine(rearX, rearY, rightX, rightY);
        graphics.drawLine(rearX, rearY, leftX, leftY);
        graphics.drawLine(rightX, rightY, leftX, leftY);
    } // drawHeadingArrow

    //#########################################################
    //#  Draws a Segment to the screen
    //#########################################################   

    public final void drawSegment(int x0, int y0, int x1, int y1, int width, int lineColor, boolean outline, float zoom, float[][] transformation, int[] longestSegment, double knownLength, int[] longestScreenSegment, Camera camera, boolean backdrop) {
        // Width 1 takes a fast path: project both ends and draw a plain line, with no thickness,
        // caps or grid-length label tracking.
        if (width == 1) {
            // The line color is set before projecting.
            graphics.setColor(lineColor);
            // Perspective divide by row 3, with z taken as 0.
            double wct = 1 / ((transformation[3][0] * x0) + (transformation[3][1] * y0) + transformation[3][3]);
            // Rows 0 and 1 give x and y before the divide.
            int x = (int) (((transformation[0][0] * x0) + (transformation[0][1] * y0) + transformation[0][3]) * wct);
            int y = (int) (((transformation[1][0] * x0) + (transformation[1][1] * y0) + transformation[1][3]) * wct);

            // The same projection for the second end.
            wct = 1 / ((transformation[3][0] * x1) + (transformation[3][1] * y1) + transformation[3][3]);
            int x2 = (int) (((transformation[0][0] * x1) + (transformation[0][1] * y1) + transformation[0][3]) * wct);
            int y2 = (int) (((transformation[1][0] * x1) + (transformation[1][1] * y1) + transformation[1][3]) * wct);


            // Only sub-pass 1 of drawObjects passes a non-null array.
            if (longestScreenSegment != null) {
                // Screen difference between the two projected ends.
                int s1 = x - x2;
                int s2 = y - y2;
                // Squared length in pixels.
                int dist = s1 * s1 + s2 * s2;
                // longestScreenSegment[6] holds a squared screen length; comparing squares avoids a
                // square root per segment.
                if (dist > longestScreenSegment[6]) {

                    // Stores both projected ends, still centred, without the (120,160) shift.
                    longestScreenSegment[2] = x;
                    longestScreenSegment[3] = y;
                    longestScreenSegment[4] = x2;
                    longestScreenSegment[5] = y2;
                    longestScreenSegment[6] = dist;

                }
            }
            // flat line
            graphics.drawLine(x + 120, y + 160, x2 + 120, y2 + 160);
            // Thin lines skip the quad, caps and grid-length label tracking below.
            return;
        } // width==1
        else {
            // since we have already transformed beginning and endpoint 
            // we cannot just add 2px to their respective coordinates. so we need the direction vector

            long dX = x0 - x1;
            // The difference runs from end to start, which sets the sign of every offset below.
            long dY = y0 - y1;
            // Scales the perpendicular offset so its length follows the width; -1 means unset.
            float scalingFactor = -1; // converts the user's width specification
            // The effective width, in the units the two checks below compare.
            float direction = -1; // direction tells if the path is thinner than a pixel

            // length unknown? then calculate (square root)
            // in case we have been given a length, just take it
            double length = knownLength;
            // A negative knownLength means no precomputed length was given.
            if (length < 0) {
                // Grid length of the segment, needed to normalize the offset.
                length = Math.sqrt((dX * dX) + (dY * dY));
            }

            // remember the longest segment and its middle for the label
            if (labelsEnabled == true && (!camera.tilted || Config.enabled) && length > longestSegment[0]) {
                // The length is truncated to int for the comparison on later calls.
                longestSegment[0] = (int) length;
                // The midpoint is taken in grid units, since dX and dY run from end to start.
                longestSegment[1] = (int) (x0 - (dX >> 1));
                longestSegment[2] = (int) (y0 - (dY >> 1));
            }

            // Positive widths scale with zoom; negative ones are taken as absolute.
            if (width > 0) {
                // Half the width, with the shift rounding down.
                int halfWidth = width >> 1;
                direction = halfWidth;
                if (outline == true) {
                    halfWidth += 2;
                }
                // The offset magnitude is half of (halfWidth times zoom), times a constant,
                // divided by the length, so that dY times the factor gives a length independent of
                // the segment's own.
                scalingFactor = (float) ((((int) (halfWidth * zoom)) >> 1) * 107.17319f / length);
            } else if (width < 0) {
                // The absolute width, made positive.
                int lineWidth = -width;
                // Divided by zoom, so the thin-line test below works in scaled units.
                direction = lineWidth / zoom;
                if (outline == true) {
                    // An outline adds twice the zoom in width, at least 2.
                    lineWidth += (int) (2 * zoom) < 2 ? 2 : (int) (2 * zoom);
                }
                // No zoom factor here, unlike the positive branch.
                scalingFactor = (float) ((lineWidth >> 1) * 107.17319f / length);
            } else {
                // width 0 leaves scalingFactor at -1, so the offsets below come out negative.
                System.out.println("something fishy with the lines");
            }

            // offsets perpendicular to the segment, half the line width on each side
            float dX2 = 0f;
            // dX2 and dY2 will hold the vertical offsets divided by the camera aspect.
            float dY2 = 0f;
            // The x offset comes from dY and the y offset from dX, which turns the direction a
            // quarter turn, perpendicular to the segment.
            float dXb = (float) (dY) * scalingFactor;
            // The same factor is used for both components.
            float dYb = (float) (dX) * scalingFactor;

            // The outline pass draws a wider band underneath the line.
            if (outline == true) {
                // Outlines are skipped for lines thinner than 2 units.
                if (direction < 2) {
                    // Nothing is drawn, so there is no label tracking either.
                    return;
                }

                // The offset is copied into the scratch vector so it can be normalized.
                tmpVector[0] = dXb;
                tmpVector[1] = dYb;

                // Normalizing gives a unit vector for the widening below.
                tmpVector = Config.normalize(tmpVector);

                // The offset grows by 1.5 units along its own direction.
                dXb += tmpVector[0] * 1.5f;
                dYb += tmpVector[1] * 1.5f;
            } // if outline
            else if (direction < 1) {

                // Lines under 1 unit are drawn as a one-pixel line, the same as width 1.
                graphics.setColor(lineColor);
                // Same perspective projection as the width 1 path.
                double wct = 1 / ((transformation[3][0] * x0) + (transformation[3][1] * y0) + transformation[3][3]);
                int x = (int) (((transformation[0][0] * x0) + (transformation[0][1] * y0) + transformation[0][3]) * wct);
                int y = (int) (((transformation[1][0] * x0) + (transformation[1][1] * y0) + transformation[1][3]) * wct);

                wct = 1 / ((transformation[3][0] * x1) + (transformation[3][1] * y1) + transformation[3][3]);
                int x2 = (int) (((transformation[0][0] * x1) + (transformation[0][1] * y1) + transformation[0][3]) * wct);
                int y2 = (int) (((transformation[1][0] * x1) + (transformation[1][1] * y1) + transformation[1][3]) * wct);


                // The same longest-screen tracking as above.
                if (longestScreenSegment != null) {
                    int s1 = x - x2;
                    int s2 = y - y2;
                    int dist = s1 * s1 + s2 * s2;
                    if (dist > longestScreenSegment[6]) {

                        longestScreenSegment[2] = x;
                        longestScreenSegment[3] = y;
                        longestScreenSegment[4] = x2;
                        longestScreenSegment[5] = y2;
                        longestScreenSegment[6] = dist;

                    }
                }
                // Returns before building any quad.
                graphics.drawLine(x + 120, y + 160, x2 + 120, y2 + 160);
                return;
            }

            // Y offsets are divided by the aspect so the band keeps its width after the non-square
            // projection.
            float aspect = (float) camera.aspect;
            // Both vertical offsets are divided by aspect.
            dX2 = dXb / aspect;
            dY2 = dYb / aspect;
            // floor(v + 0.5) rounds to the nearest integer before projection.
            vertexBuffer[0] = (int) Math.floor(x0 - dXb + 0.5f);
            vertexBuffer[1] = (int) Math.floor(y0 + dY2 + 0.5f);

            // The two start-side corners lie on opposite sides of the line.
            vertexBuffer[2] = (int) Math.floor(x0 + dXb + 0.5f);
            vertexBuffer[3] = (int) Math.floor(y0 - dY2 + 0.5f);

            // Cap tip at the start, pushed outward along the segment, since dYb grows with dX.
            vertexBuffer[8] = (int) Math.floor((x0 + dYb + 0.5f));
            vertexBuffer[9] = (int) Math.floor((y0 + dX2 + 0.5f));

            // The end-side corners use the same offsets as the start.
            vertexBuffer[4] = (int) Math.floor((x1 - dXb + 0.5f));
            vertexBuffer[5] = (int) Math.floor((y1 + dY2 + 0.5f));

            // Second end corner, on the side opposite the first.
            vertexBuffer[6] = (int) Math.floor((x1 + dXb + 0.5f));
            vertexBuffer[7] = (int) Math.floor((y1 - dY2 + 0.5f));

            // Cap tip past the end, in the opposite direction from the start tip.
            vertexBuffer[10] = (int) Math.floor((x1 - dYb + 0.5f));
            vertexBuffer[11] = (int) Math.floor((y1 - dX2 + 0.5f));

            // Projects all six points in place with the perspective divide.
            projectPoints(vertexBuffer, transformation);

            // For thick lines the screen length is measured between the two cap tips.
            if (longestScreenSegment != null) {
                // The tips sit at indices 8 to 11 in the buffer.
                int s1 = vertexBuffer[8] - vertexBuffer[10];
                int s2 = vertexBuffer[9] - vertexBuffer[11];
                int dist = s1 * s1 + s2 * s2;
                if (dist > longestScreenSegment[6]) {

                    longestScreenSegment[2] = vertexBuffer[8];
                    longestScreenSegment[3] = vertexBuffer[9];
                    longestScreenSegment[4] = vertexBuffer[10];
                    longestScreenSegment[5] = vertexBuffer[11];
                    longestScreenSegment[6] = dist;

                }
            }

            // Corner pairs in order: start side, start side, end side, end side.
            int x = vertexBuffer[0] + 120;
            int y = vertexBuffer[1] + 160;
            int x2 = vertexBuffer[2] + 120;
            int y2 = vertexBuffer[3] + 160;
            int x3 = vertexBuffer[4] + 120;
            int y3 = vertexBuffer[5] + 160;
            int x4 = vertexBuffer[6] + 120;
            int y4 = vertexBuffer[7] + 160;
            // The same color for the quad, the backdrop and the caps.
            graphics.setColor(lineColor);
            // The quad is split along one diagonal into two triangles.
            graphics.fillTriangle(x, y, x3, y3, x4, y4);
            // The second triangle closes the quad.
            graphics.fillTriangle(x2, y2, x4, y4, x, y);
            // The backdrop repeats the quad one pixel to the right, widening it by a pixel.
            if (backdrop == true) {
                // The same two triangles, moved by one pixel.
                graphics.fillTriangle(x + 1, y, x3 + 1, y3, x4 + 1, y4);
                graphics.fillTriangle(x2 + 1, y2, x4 + 1, y4, x + 1, y);
            }

            // caps at both ends
            graphics.fillTriangle(x, y, x2, y2, vertexBuffer[8] + 120, vertexBuffer[9] + 160);
            // End cap: the two end corners and the far tip.
            graphics.fillTriangle(x3, y3, x4, y4, vertexBuffer[10] + 120, vertexBuffer[11] + 160);
        } // if width != 1
    } // drawSegment

    //#########################################################
    //#  Draws a path segment by segment
    //#########################################################
    public final void drawPath(int[] nodeArray, int offset, int wayWidth, int lineColor,
            boolean outline, byte[] visible, int horizon, float[][] matrix, long[] viewPort, int[] longestSegment, double[] segLen, int[] longestScreenSegment, Camera camera, boolean backdrop) {
        // The tilted path clips each segment against the viewer's line; the flat path draws every
        // segment.
        if (camera.tilted == true) {
            // 3D
            if (!(lineColor > 0xffffff && outline)) {
                // The number of segments. Example: 11 header ints plus 8 coordinates give 4
                // vertices and 3 segments.
                int lastPt = ((nodeArray.length - offset) >> 1) - 1;

                // Segment i joins vertex i and vertex i+1.
                for (int i = 0; i < lastPt; i++) {
                    // Pairs are read straight from the spec without copying.
                    int yStart = nodeArray[offset + (i << 1) + 1];
                    int yEnd = nodeArray[offset + (i << 1) + 3];
                    int xStart = nodeArray[offset + (i << 1)];
                    int xEnd = nodeArray[offset + (i << 1) + 2];
                    // Reads the behind-viewer bit of each endpoint from the array built in
                    // drawObjects.
                    boolean start = (visible[i / 8] & (1 << (i % 8))) > 0;
                    // Vertex i+1 may sit in the next byte.
                    boolean end = (visible[(i + 1) / 8] & (1 << ((i + 1) % 8))) > 0;
                    // both points are in front of the viewer
                    if (start == false && end == false) {
                        // A precomputed segment length is used when one is given; otherwise
                        // drawSegment computes it.
                        drawSegment(xStart, yStart, xEnd, yEnd, wayWidth, lineColor, outline, zoom, matrix, longestSegment, segLen != null ? segLen[i] : -1, longestScreenSegment, camera, backdrop);
                    } else if ((start == true && end == false) || (start == false && end == true)) {
                        // cut the segment where it crosses the viewer's line
                        long dx = xEnd - xStart;
                        // Grid direction of the segment from start to end.
                        long dy = yEnd - yStart;
                        // Direction of the line through the two viewBounds corners.
                        long dxvec = viewPort[2] - viewPort[0];
                        long dyvec = viewPort[3] - viewPort[1];
                        // Parameter t solves for where the segment meets that line; for example, t
                        // of 0.5 means the crossing is at the segment's midpoint.
                        double t = (double) ((viewPort[1] - yStart) * dxvec + (xStart - viewPort[0]) * dyvec) / (dy * dxvec - dx * dyvec);
                        // The crossing point in grid units, truncated.
                        int xCut = (int) (xStart + dx * t);
                        int yCut = (int) (yStart + dy * t);

                        // draw the part that is in front of the viewer
                        if (start == false) {
                            // The start is in front, so the piece drawn runs from the crossing
                            // back to the start.
                            drawSegment(xCut, yCut, xStart, yStart, wayWidth, lineColor, outline, zoom, matrix, longestSegment, -1, longestScreenSegment, camera, backdrop);
                        } else {
                            // The end is in front; a cut piece passes -1 so drawSegment measures
                            // its new length.
                            drawSegment(xCut, yCut, xEnd, yEnd, wayWidth, lineColor, outline, zoom, matrix, longestSegment, -1, longestScreenSegment, camera, backdrop);
                        }
                    }
                }
            }
        } // if tilted
        else {
            // draw all segments of the path
            if (!(lineColor > 0xffffff && outline)) {
                // Offset is the header size; the loop stops at the last pair, since each step
                // reads the next vertex too.
                for (int i0 = offset; i0 < nodeArray.length - 2; i0 += 2) {
                    // Each step draws one segment from this pair to the next.
                    drawSegment(nodeArray[i0], nodeArray[i0 + 1], nodeArray[i0 + 2], nodeArray[i0 + 3], wayWidth, lineColor, outline, zoom, matrix, longestSegment, segLen != null ? segLen[i0 >> 1] : -1, longestScreenSegment, camera, backdrop);
                }
            }
        }
    }

    //#########################################################
    //# Fills a triangulated polygon in 3D, clipping triangles
    //# that lie partly behind the viewer
    //#########################################################
    public final void fillPolygon(Triangulator triangle, int[] polygon, int lineColor, byte[] visible, float[][] perspTransl) {

        // The color is set once for all triangles.
        graphics.setColor(lineColor);

        // Each entry holds three vertex indices into the pair array.
        short[][] triangles = triangle.triangles;

        //project the requested coords to screen
        projectPoints(polygon, perspTransl);

        // now get the triangle
        for (int q = 0; q < triangles.length; q++) {
            // get the set of 3 points that make up a triangle
            short[] triCurl = triangles[q];
            // Short indices count vertices, not ints; the shifts below turn them into array
            // offsets.
            short a = triCurl[0];
            short b = triCurl[1];
            short c = triCurl[2];

            // Behind-viewer flags for the triangle's three vertices.
            boolean h1 = (visible[a / 8] & (1 << (a % 8))) > 0;
            boolean h2 = (visible[b / 8] & (1 << (b % 8))) > 0;
            boolean h3 = (visible[c / 8] & (1 << (c % 8))) > 0;
            // The number of corners behind the viewer, from 0 to 3.
            byte sides = (byte) ((h1 ? 1 : 0) + (h2 ? 1 : 0) + (h3 ? 1 : 0));

            // A vertex index times 2 gives the x offset in the pair array.
            int ai = a << 1;
            int bi = b << 1;
            int ci = c << 1;


            // Three hidden corners mean nothing to draw.
            if (sides != 3) // skip triangles lying fully behind the viewer
            {
                // Two hidden corners: only a triangle from the visible corner to the screen bottom
                // is drawn.
                if (sides == 2) {
                    // (x,y) will be the visible corner; the other two are the hidden ones.
                    int x;
                    int y;
                    int x2;
                    int y2;
                    int x3;
                    int y3;
                    // Picks whichever corner is in front.
                    if (h1 == false) {
                        x = polygon[ai];
                        y = polygon[ai + 1];
                        x2 = polygon[bi];
                        y2 = polygon[bi + 1];
                        x3 = polygon[ci];
                        y3 = polygon[ci + 1];
                    } else if (h2 == false) {
                        x = polygon[bi];
                        y = polygon[bi + 1];
                        x2 = polygon[ai];
                        y2 = polygon[ai + 1];
                        x3 = polygon[ci];
                        y3 = polygon[ci + 1];
                    } else {
                        x = polygon[ci];
                        y = polygon[ci + 1];
                        x2 = polygon[bi];
                        y2 = polygon[bi + 1];
                        x3 = polygon[ai];
                        y3 = polygon[ai + 1];
                    }

                    // The fraction of each edge where projected y reaches 160, the bottom screen
                    // row. For example, y 100 and y2 220 give 0.5.
                    float f1 = (160 - y) / (float) (y2 - y);
                    float f2 = (160 - y) / (float) (y3 - y);

                    // The crossing x on each edge, from the fraction.
                    int ex1 = (int) (x + (x2 - x) * f1);
                    int ex2 = (int) (x + (x3 - x) * f2);

                    // The visible corner is joined to the two crossings on row 320.
                    graphics.fillTriangle(x + 120, y + 160, ex1 + 120, 320, ex2 + 120, 320);

                } else if (sides == 1) {
                    // One hidden corner: (x3,y3) is the hidden corner, and the visible part is a
                    // quad cut at the bottom row.
                    int x;
                    int y;
                    int x2;
                    int y2;
                    int x3;
                    int y3;
                    // The hidden corner is moved into x3,y3.
                    if (h1 == true) {
                        x = polygon[ci];
                        y = polygon[ci + 1];
                        x2 = polygon[bi];
                        y2 = polygon[bi + 1];
                        x3 = polygon[ai];
                        y3 = polygon[ai + 1];
                    } else if (h2 == true) {
                        x = polygon[ci];
                        y = polygon[ci + 1];
                        x2 = polygon[ai];
                        y2 = polygon[ai + 1];
                        x3 = polygon[bi];
                        y3 = polygon[bi + 1];
                    } else {
                        x = polygon[bi];
                        y = polygon[bi + 1];
                        x2 = polygon[ai];
                        y2 = polygon[ai + 1];
                        x3 = polygon[ci];
                        y3 = polygon[ci + 1];
                    }

                    // Fractions measured from the hidden corner toward each visible corner.
                    float f1 = (160 - y3) / (float) (y - y3);
                    float f2 = (160 - y3) / (float) (y2 - y3);

                    // ex1 lies on the edge to (x,y) and ex2 on the edge to (x2,y2).
                    int ex1 = (int) ((x3 + (x - x3) * f1));
                    int ex2 = (int) ((x3 + (x2 - x3) * f2));
                    // The quad is drawn as two triangles sharing the edge from (x2,y2) to ex1.
                    graphics.fillTriangle(x + 120, y + 160, x2 + 120, y2 + 160, ex1 + 120, 320);
                    // Second half of the cut quad.
                    graphics.fillTriangle(x2 + 120, y2 + 160, ex2 + 120, 320, ex1 + 120, 320);
                } else {

                    // All corners in front: the triangle is filled as is.
                    graphics.fillTriangle(polygon[ai] + 120, polygon[ai + 1] + 160, polygon[bi] + 120, polygon[bi + 1] + 160, polygon[ci] + 120, polygon[ci + 1] + 160);
                }
            }
        }
    } // fillpoly


    //#########################################################
    //#  Triangulation transformation
    //#########################################################   
    public final void fillTriangles(Camera camera, Triangulator triangle, int[] polygon, int lineColor, float[][] perspTransl, boolean shadow) {
        // Entries are triples of vertex indices, as in fillPolygon.
        short[][] triangles = triangle.triangles;

        // This method checks tilt itself, so it can serve both modes.
        if (camera.tilted) {
            // if we are in 3D mode, get the projected coordinates for this polygon
            projectPoints(polygon, perspTransl);
        } else // if we are in 2D mode, the projection is much simpler
        {
            // drawObjects calls this only when flat, so this branch is the one taken there.
            projectPointsSimple(polygon, perspTransl);
        }

        // now get the triangle
        for (short[] tri : triangles) {
            // The color is set again for each triangle.
            graphics.setColor(lineColor);

            // Vertex index times 2 gives the x position in the projected array.
            int x1 = polygon[tri[0] << 1] + 120;
            int y1 = polygon[(tri[0] << 1) + 1] + 160;
            int x2 = polygon[tri[1] << 1] + 120;
            int y2 = polygon[(tri[1] << 1) + 1] + 160;
            int x3 = polygon[tri[2] << 1] + 120;
            int y3 = polygon[(tri[2] << 1) + 1] + 160;

            // No clipping here, since flat mode has no vertices behind the viewer.
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);

            // True when drawObjects' firstSubPass is 0 or -1.
            if (shadow) {
                // The same triangle, moved one pixel right.
                graphics.fillTriangle(x1 + 1, y1, x2 + 1, y2, x3 + 1, y3);
            }
        }
    } // fillTriangles

    /**
     * Float version of projectPoints, used for the area centre so no rounding happens before the
     * caller's cast.
     */
    private void projectFloats(float[] polygon, float[][] perspTransl) {
        // Matrix entries are pulled into locals once, not on every vertex.
        float xwp = perspTransl[3][0];
        float ywp = perspTransl[3][1];
        float wdt = perspTransl[3][3];
        float xx = perspTransl[0][0];
        float xy = perspTransl[0][1];
        float xt = perspTransl[0][3];
        float yx = perspTransl[1][0];
        float yy = perspTransl[1][1];
        float yt = perspTransl[1][3];

        // Walks x,y pairs in place.
        int l = polygon.length;
        // Assumes an even length.
        for (int i = 0; i < l; i += 2) {
            // calc the denominator once  only             
            float x = polygon[i];
            // Row 3 gives the homogeneous w, with z taken as 0.
            float y = polygon[i + 1];
            // A w of zero here gives an infinite factor.
            float dt = 1 / (xwp * x + ywp * y + wdt);

            // Rows 0 and 1 are divided by w.
            polygon[i] = ((xx * x + xy * y + xt) * dt);
            polygon[i + 1] = ((yx * x + yy * y + yt) * dt);
        }
    } // projectFLoats
    
    /**
     * Affine form without the divide; it matches projectFloats only when row 3 is (0,0,0,1).
     */
    private void projectFloatsSimple(float[] polygon, float[][] perspTransl) {
        float xx = perspTransl[0][0];
        float xy = perspTransl[0][1];
        float xt = perspTransl[0][3];
        float yx = perspTransl[1][0];
        float yy = perspTransl[1][1];
        float yt = perspTransl[1][3];

        int l = polygon.length;
        for (int i = 0; i < l; i += 2) {
            float x = polygon[i];
            float y = polygon[i + 1];
            polygon[i] = ((xx * x + xy * y + xt));
            polygon[i + 1] = ((yx * x + yy * y + yt));
        }
    }

    /**
     * Projects x,y pairs in place with the perspective divide; the results are centred screen
     * coordinates and truncated toward zero by the int casts.
     */
    public final void projectPoints(int[] polygon, float[][] perspTransl) {
        float xwp = perspTransl[3][0];
        float ywp = perspTransl[3][1];
        float wdt = perspTransl[3][3];
        float xx = perspTransl[0][0];
        float xy = perspTransl[0][1];
        float xt = perspTransl[0][3];
        float yx = perspTransl[1][0];
        float yy = perspTransl[1][1];
        float yt = perspTransl[1][3];

        int l = polygon.length;
        for (int i = 0; i < l; i += 2) {
            // calc the denominator once  only             
            int x = polygon[i];
            int y = polygon[i + 1];
            // The divide factor is computed once per vertex and used for both x and y.
            float dt = 1 / (xwp * x + ywp * y + wdt);

            // The int cast truncates toward zero.
            polygon[i] = (int)((xx * x + xy * y + xt) * dt);
            polygon[i + 1] = (int)((yx * x + yy * y + yt) * dt);
        }
    } // projectpoints

    /**
     * Affine projection without the divide, used by every flat-mode path.
     */
    public final void projectPointsSimple(int[] polygon, float[][] perspTransl) {
        float xx = perspTransl[0][0];
        float xy = perspTransl[0][1];
        float xt = perspTransl[0][3];
        float yx = perspTransl[1][0];
        float yy = perspTransl[1][1];
        float yt = perspTransl[1][3];

        int l = polygon.length;
        for (int i = 0; i < l; i += 2) {
            int x = polygon[i];
            int y = polygon[i + 1];
            // Results are truncated like projectPoints and written back in place.
            polygon[i] = ((int) (xx * x + xy * y + xt));
            polygon[i + 1] = ((int) (yx * x + yy * y + yt));
        }
    }

    /**
     * Adds a marker image at the given position, tagged with an id for later removal.
     */
    public final void addMarker(int[] marker, Image pin, int id) {
        // Three entries per marker, in the order drawObjects and removeMarker read them.
        markers.addElement(new Integer(id));
        markers.addElement(marker);
        markers.addElement(pin);
    }

    //#########################################################
    //#  Remove Marker
    //#########################################################
    public final void removeMarker(int id) {
        // The three removals at the same index take the id, position and image of one triple,
        // because each removal shifts the rest down; the next triple then starts at i.
        for (int i = 0; i < markers.size(); i += 3) {
            // Every marker with a matching id is removed, not only the first.
            if (((Integer) markers.elementAt(i)).intValue() == id) {
                markers.removeElementAt(i);
                markers.removeElementAt(i);
                markers.removeElementAt(i);
                // Example: with [7,p,img,9,p,img], removing 7 at i 0 leaves i at -3, and the loop
                // step brings it back to 0 to check id 9.
                i -= 3;
            }
        }
    }

    /**
     * Drops every group of five queued by drawObjects.
     */
    public final void clearPendingLabels() {
        pendingLabels.removeAllElements();
    }

    /**
     * Drops all callout groups of four.
     */
    public final void clearCallouts() {
        callouts.removeAllElements();
    }

    /**
     * Compares only the grid position, so two points at the same spot count as one label.
     */
    private boolean containsLabelBound(int gridX, int gridY){

        // A linear scan; the cost grows with the number of labels this frame.
        for (int i = 0; i < labelBounds.size(); i++) {

            // Matching is exact on both grid coordinates.
            if (((int[]) labelBounds.elementAt(i))[0] == gridX && ((int[]) (labelBounds.elementAt(i)))[1] == gridY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the grid key and the screen box for both label tests.
     */
    private void addLabelBound(int gridX, int gridY, int screenX, int screenY, int w, int h){

        // Uses the layout read by overlapsLabelBounds and containsLabelBound.
        labelBounds.addElement(new int[]{gridX, gridY, screenX, screenY, w, h});

    }

    /**
     * Until this runs, every point recorded earlier stays blocked from labelling.
     */
    public final void clearLabelBounds(){
        labelBounds.removeAllElements();
    }

    /**
     * Clears position and image pairs together.
     */
    public final void clearImageOverlays() {
        imageOverlays.removeAllElements();
    }

    /**
     * Clears text and position pairs together.
     */
    public final void clearLabelTexts() {
        labelTexts.removeAllElements();
    }
    
    /**
     * Draws each queued point label with the bold font and the color from Config.frameCount.
     */
    public final void drawLabelTexts() {
        // The same color and font are used for all labels.
        graphics.setColor(Config.frameCount);
        graphics.setFont(Config.boldFont);
        int count = labelTexts.size();
        // Entries come in text-then-position pairs.
        for (int z = 0; z < count; z += 2) {
            // The position is the nodePt array shared with pendingLabels.
            int[] position = (int[]) labelTexts.elementAt(z + 1);
            // Each text is shifted 10 right and 15 down from its anchor and centred on that x.
            graphics.drawString((String) labelTexts.elementAt(z), position[0] + 10, position[1] + 15, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Stores the position array itself, so later changes to it by the caller show up when drawn.
     */
    public final void addImageOverlay(int[] position, Image image) {
        imageOverlays.addElement(position);
        imageOverlays.addElement(image);
    }

    // draw all imageOverlays as part of the current transformation        
    public final void drawImageOverlays(float[][] perspTransl) {
        // Steps by two over the position and image pairs.
        for (int z = 0; z < imageOverlays.size(); z += 2) {
            drawImageAt((int[]) imageOverlays.elementAt(z), (Image) imageOverlays.elementAt(z + 1), perspTransl);
        }
    }

    /**
     * Also feeds the value to imageLoader, which must be assigned first.
     */
    public final void setClipTop(int clipTop) {
        this.clipTop = clipTop;
        // The loader receives the same value as the arrow clip.
        imageLoader.setMode(clipTop);
    }

    /**
     * Besides emptying the reserved boxes, this sets the plain font that drawLabel relies on,
     * since drawLabel never sets a font itself.
     */
    public final void clearOccupiedBoxes() {
        // drawLabel measures with the plain font, so this keeps the measured and drawn widths the
        // same.
        graphics.setFont(Config.plainFont);
        occupiedBoxes.removeAllElements();

    }

    /**
     * Draws a route label above a centred screen point, only where it does not overlap a label
     * drawn since clearOccupiedBoxes.
     */
    public final void drawLabel(String label, int x, int y) {
        // Label width in the plain font.
        int labPxX = Config.plainFont.stringWidth(label);
        // Two pixels are trimmed from the plain font height.
        int labPxY = Config.plainHeight - 2;

        // The text starts 3 pixels left of the screen x, after the 120 shift.
        x += 117;
        // Moves the label so its bottom sits 5 pixels above the point, after the 160 shift.
        y = y + (160 - labPxY - 5);

        // False means the box was free and is now reserved.
        if (tryReserveBox(labPxX, labPxY, x, y) == false) {
            graphics.setColor(Config.frameCount);

            graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);

            // small pointer below the label
            graphics.setColor(0x000000);
            {
                // A small triangle pointing down from the label's bottom-left area, tip 6 pixels
                // below the text box.
                graphics.fillTriangle(x + 3, y + labPxY + 6, x + 3 + 2, y + labPxY, x + 3 - 2, y + labPxY);
            }
        }
    }

    //#########################################################
    //# draws a connector line towards the top or bottom edge
    //#########################################################

    public final void drawConnector(boolean hiToLo, int[] bounds, Camera c) {
        // Reads bounds as {minX, maxX, ...}.
        int maxX = bounds[1];
        int minX = bounds[0];
        // Integer.MIN_VALUE when hiToLo is true, otherwise Integer.MAX_VALUE, giving an extreme
        // grid y.
        int edgeY = (hiToLo == true ? (Integer.MIN_VALUE) : (Integer.MAX_VALUE));
        // The start point is the screen position of (maxX, edgeY).
        int[] screenPin = c.gridToScreen(maxX, edgeY);
        // Copied into ints before the next gridToScreen call.
        int startX = screenPin[0];
        int startY = screenPin[1];

        c.gridToScreen(minX, edgeY);

        graphics.setColor(0x9C4C1C);
        graphics.drawLine(startX + 120, startY + 160, screenPin[0] + 120, screenPin[1] + 160);
    }

    /**
     * Hit-tests a grid point against labelled lines and returns the first label whose line is
     * within its width. Higher buckets are searched first, so they win over lower ones.
     */
    public final String findLabelAt(long x, long y, Marker layer, float viewZoom) {

        // iterate through all buckets of this layer
        for (int bucket = 15; bucket >= 0; bucket--) {

            // Each bucket is a Vector of way entries with the same layout as drawObjects uses.
            Vector paintList = layer.getBucket(bucket);
            int len;
            int readIndex;

            // Only the size is read under the lock; the entries are read afterwards without it.
            synchronized (paintList) {
                // Entries appended after this point are not checked in this call.
                len = paintList.size();
                readIndex = 0;
            }

            // access only the first len appended paths
            for (; readIndex < len; readIndex++) {

                // Reads entry [1] for the spec and [0] for the label.
                Object[] ways = (Object[]) paintList.elementAt(readIndex);
                int[] coordArray = ((int[]) ways[1]);
                // only labelled lines are checked
                if (coordArray[0] != -1 || ways[0] == null) {
                    continue;
                }
                // Only type -1 entries with a label reach this point.
                String label = (String) ways[0];

                // Steps over segments; each step reads the next pair too.
                for (int i = 11; i < coordArray.length - 2; i += 2) {
                    // distance of the touchpoint to the line between each point pair
                    // first the difference vector of the two points
                    long dx = (coordArray[i + 2] - coordArray[i]);
                    long dy = (coordArray[i + 3] - coordArray[i + 1]);
                    // Squared length of the segment.
                    long divisor = (dx * dx + dy * dy);

                    // range check 1. point x
                    long dx2 = (x - coordArray[i]);
                    long dy2 = (y - coordArray[i + 1]);
                    // The point must be no farther from either end than the segment is long, a
                    // coarse check that rejects points well past either end.
                    if (divisor < (dx2 * dx2 + dy2 * dy2)) {
                        continue;
                    }

                    // range check 2. point x+1
                    dx2 = x - coordArray[i + 2];
                    dy2 = y - coordArray[i + 3];
                    if (divisor < (dx2 * dx2 + dy2 * dy2)) {
                        continue;
                    }

                    // squared distance of the touchpoint from the line
                    dx2 = (x - coordArray[i]);
                    dy2 = (y - coordArray[i + 1]);
                    // Dot product of the segment with the point's offset from the first vertex.
                    long dot = dx * dx2 + dy * dy2;
                    // Squared perpendicular distance, from |p|^2 * sin^2 of the angle between the
                    // segment and the point vector p, then scaled by the constant before comparing
                    // with the squared width. A point exactly on the first vertex gives 0 * 0 / 0
                    // here.
                    double distMin = (dx2 * dx2 + dy2 * dy2) * (1.0 - (double) (dot * dot) / (divisor * (dx2 * dx2 + dy2 * dy2))) * 8.706180960871279e-05;

                    // The line's width from header slot 1, used as the hit radius.
                    int lineWidth;
                    // scale positive line widths with the zoom, negative ones are absolute
                    if ((lineWidth = coordArray[1]) > 0) {
                        // Positive widths scale with viewZoom and a constant, like the drawn
                        // width.
                        lineWidth = (int) (lineWidth * viewZoom * 1.5384616f);
                    } else if (lineWidth < 0) {
                        // Negative widths are used as absolute values.
                        lineWidth = -lineWidth;
                    }
                    // Worked case: segment (0,0) to (10,0) and point (5,3) pass both range checks.
                    // The dot is 50, so the term before the constant is 34 × (1 - 2500/3400) = 9,
                    // the square of the distance 3.
                    if (distMin <= lineWidth * lineWidth) {
                        // return the label
                        return label;
                    }
                }
            }
        }
        // No labelled line was near enough in any bucket.
        return null;
    }
}
