/*
 * Converts between map coordinates and screen offsets for a map view that is either drawn flat
 * from above or tilted, in which case a ray from an eye point is cast onto the ground plane.
 * Setters change a live position, heading, zoom, pitch and field of view and raise the dirty flag.
 * rebuild copies the live values into the saved ones, derives tilt from pitch, rebuilds the basis
 * vectors, eye and matrices, then shifts the position by any amount the view bounds pass their X
 * limits and wraps Y. screenToGrid, gridToScreen, computeBounds and screenRay read whatever the
 * last rebuild or applyZoom produced, so conversions follow the setters only after one of those
 * has run. Results come back in shared arrays that the next call overwrites.
 */
package unnamed;

// Map viewport camera: flat (top-down) or tilted perspective projection between
// map coordinates and screen coordinates.
public final class Camera {
    /**
     * Raised by every setter and by applyZoom; only consumeDirty clears it, and rebuild returns
     * its value through that call.
     */
    public boolean dirty = false;
    /**
     * Screen row offset: the flat matrix adds it to the screen Y, and the tilted eye is anchored
     * so the ray through screen (0, horizon) lands on the position.
     */
    public int horizon;
    /**
     * Added to the top screen row of the tilted view in computeBounds, so a positive value starts
     * the visible area lower.
     */
    public int mode;
    /**
     * Derived only in rebuild, as pitch != 0, so a new pitch changes the projection only after the
     * next rebuild.
     */
    public boolean tilted = false;
    /**
     * Cosine from updateLongitudeCos; the matrices multiply map Y by it, and the tilted ground hit
     * and eye divide Y by it to map back.
     */
    public double aspect = 1.0;

    /**
     * Live heading; rebuild copies it to savedHeading for the matrices, while updateTilted reads
     * this live value for the basis vectors.
     */
    public float heading;
    private float pitch;
    private float fov;
    /**
     * Multiplied by zoom to give the eye's distance along the anchor ray, so the wide setting puts
     * the tilted eye twice as far away at the same zoom.
     */
    private float range;

    /**
     * Zoom applied at the last rebuild; updateMatrices(false) scales by it, while applyZoom uses
     * the live zoom instead.
     */
    public float savedZoom;
    private float savedHeading;
    /**
     * Center of the image plane, forwardVector scaled by the distance from updateDistance; screen
     * offsets are added to it to form rays.
     */
    private double[] planeCenter;
    private double[] forwardVector;
    private double[] rightVector;
    private double[] upVector;
    /**
     * Tilted eye point in map units, with index 2 as the height above the ground plane z = 0.
     */
    private long[] eye;
    /**
     * Live map position; rebuild copies it to savedPosition, which the flat matrices are centered
     * on.
     */
    private long[] position;
    private long[] savedPosition;
    private long lastTime;
    /**
     * Milliseconds since the previous updateTime, capped at maxElapsed; drag and zoom steps scale
     * with it.
     */
    private long elapsed;
    private float verticalFov;
    private float zoom;
    private float pitchTarget;
    /**
     * Upper bound on elapsed, set to 1000 ms in the static block.
     */
    private static long maxElapsed;
    /**
     * Forward map-to-screen transform; row 3 supplies the divisor used by gridToScreen.
     */
    private float[][] viewMatrix;
    /**
     * Screen-to-map inverse of the flat transform; only the flat branch of updateMatrices fills
     * it, and the tilted path never reads it.
     */
    private double[][] inverseMatrix;
    
    // View culling bounds
    private int[] bounds;
    /**
     * Map corners of the visible screen rectangle, kept by computeBounds for reuse.
     */
    private long[] cornerX;
    private long[] cornerY;

    /**
     * Shared result buffers: screenToGrid, gridToScreen and screenRay each return the same array
     * every call, so a caller must copy values before converting again.
     */
    private long[] gridOut;
    private int[] screenOut;
    private double[] rayDir;
    /**
     * Set by lock; when true, setPosition and rebuild stop clamping and wrapping Y.
     */
    private boolean fixedBounds = false;

    /**
     * The position elements are copied, so later changes to the caller's array do not move the
     * camera.
     */
    public Camera(float zoom, int[] position, float heading) {
        lastTime = 0L;
        elapsed = 0L;
        range = 6000F;
        bounds = new int[4];
        cornerX = new long[4];
        cornerY = new long[4];
        savedPosition = new long[2];
        this.position = new long[2];
        this.position[0] = position[0];
        this.position[1] = position[1];
        this.zoom = zoom;
        savedZoom = 1.0f;
        this.heading = heading;
        savedHeading = 0.0f;
        eye = new long[3];
        gridOut = new long[2];
        screenOut = new int[2];
        horizon = 70;
        rayDir = new double[3];
        fixedBounds = false;
        mode = 0;
        pitch = 0.0F;
        upVector = new double[] { 0.0D, 1.0D, 0.0D };
        forwardVector = new double[] { 0.0D, 0.0D, -1D };
        rightVector = new double[] { 1.0D, 0.0D, 0.0D };
        pitchTarget = -0.5235988F;
        planeCenter = new double[3];
        // setFov must run after forwardVector is set above, because updateDistance scales that
        // vector into planeCenter.
        setFov(1.0471976F);
        viewMatrix = new float[][] { {
                1.0F, 0.0F, 0.0F, 0.0F
        }, {
                0.0F, 1.0F, 0.0F, 0.0F
        }, {
                0.0F, 0.0F, 1.0F, 0.0F
        }, {
                0.0F, 0.0F, 0.0F, 1.0F
        }
        };
        inverseMatrix = (new double[][] { {
                1.0D, 0.0D, 0.0D, 0.0D
        }, {
                0.0D, 1.0D, 0.0D, 0.0D
        }, {
                0.0D, 0.0D, 1.0D, 0.0D
        }, {
                0.0D, 0.0D, 0.0D, 1.0D
        }
        });
        // Pitch is 0 here, so the first rebuild builds the flat matrices.
        rebuild();
        dirty = true;
        // A nonzero elapsed lets drag and zoom move the view before the first updateTime call.
        elapsed = 1L;
        lastTime = System.currentTimeMillis();
    }

    public final void setNarrowRange() {
        range = 6000F;
    }

    public final void setWideRange() {
        range = 12000F;
    }

    /**
     * Unless locked, each axis is clamped to the int range: x = 3000000000 becomes 2147483647.
     */
    public final void setPosition(long x, long y) {
        if (!fixedBounds) {
            position[0] = x < Integer.MIN_VALUE ? Integer.MIN_VALUE
                    : x > Integer.MAX_VALUE ? Integer.MAX_VALUE : x;
            position[1] = y < Integer.MIN_VALUE ? Integer.MIN_VALUE
                    : y > Integer.MAX_VALUE ? Integer.MAX_VALUE : y;
        } else {
            position[0] = x;
            position[1] = y;
        }
        dirty = true;
    }

    public final void setZoom(float value) {
        zoom = value;
        dirty = true;
    }

    /**
     * Advancing lastTime by the uncapped difference keeps it equal to now, so a capped stall does
     * not carry over into the next frame.
     */
    public final void updateTime() {
        long now = System.currentTimeMillis();
        elapsed = now - lastTime;
        lastTime += elapsed;

        // Cap the frame time so a long stall does not produce one huge step
        if (elapsed > maxElapsed) {
            elapsed = maxElapsed;
        }
    }

    /**
     * Converts the drag to a screen offset and makes the map point under that offset the new
     * position, using the matrices of the last rebuild. Example: x = 1 with elapsed 100 gives 30
     * units; with elapsed 1000 it gives 300, clamped to 50.
     */
    public final void onDrag(float x, float z) {
        // Drag speed scaled by the elapsed frame time in milliseconds
        float dx = x * 0.3F * elapsed;
        float dz = z * 0.3F * elapsed;

        // Limit the per-frame pan step to ±50 screen units
        final float clamped = 50.0f;
        if (dx > clamped) {
            dx = clamped;
        } else if (dx < -clamped) {
            dx = -clamped;
        }
        if (dz > clamped) {
            dz = clamped;
        } else if (dz < -clamped) {
            dz = -clamped;
        }

        // Tilted views are anchored at screen row horizon, so the vertical offset is shifted by it
        // before casting the ray.
        if (!tilted) {
            long[] grid = screenToGrid((int) dx, (int) dz);
            setPosition(grid[0], grid[1]);
        } else {
            long[] grid = screenToGrid((int) dx, (int) (dz + horizon));
            setPosition(grid[0], grid[1]);
        }
        dirty = true;
    }

    public final void setHeading(float newHeading) {
        heading = newHeading;
        dirty = true;
    }

    public final void applyZoom(boolean zoomOut, long tx, long ty, int sx, int sy) {
        float zoomRate = 0.001F;
        // A 100 ms frame gives a factor of 1.1; zooming in divides by that same amount.
        double multiplier = 1.0F + zoomRate * elapsed;
        double factor = zoomOut ? multiplier : 1.0D / multiplier;
        // Zoom is clamped to 0.1..24000 after scaling, so repeated zooming stops at the limits.
        zoom = (float) ((double) zoom * factor);
        if (zoom < 0.1F) {
            zoom = 0.1F;
        } else if (zoom > 24000F) {
            zoom = 24000F;
        }
        dirty = true;
        // Rebuilds the matrices with the live zoom but the saved position and heading, so the
        // conversions below reflect the new zoom before rebuild runs.
        updateMatrices(true);
        // Keep the map point (tx, ty) under the screen offset (sx, sy)
        if (tilted) {
            // The eye is anchored where rebuild puts it, over the position at the new zoom; the
            // position then moves by the ground offset between (tx, ty) and the point at (sx, sy).
            updateTilted();
            anchorTo(position[0], position[1], 0, horizon);
            long[] gridPt = screenToGrid(sx, sy);
            position[0] += tx - gridPt[0];
            position[1] += ty - gridPt[1];
        } else {
            // Flat case: the point's screen offset at the new zoom, minus (sx, sy), is mapped back
            // to the map, and that point becomes the new position.
            int[] screenPt = gridToScreen(tx, ty);
            long[] gridPt = screenToGrid(screenPt[0] - sx, screenPt[1] - sy);
            position[0] = gridPt[0];
            position[1] = gridPt[1];
        }
        dirty = true;
    }

    public final void markDirty() {
        dirty = true;
    }

    /**
     * Returns whether anything changed since the last call and clears the flag, so a second call
     * in a row returns false.
     */
    public final boolean consumeDirty() {
        if (dirty) {
            dirty = false;
            return true;
        } else {
            return false;
        }
    }

    public final long getX() {
        return position[0];
    }

    public final long getY() {
        return position[1];
    }

    /**
     * Builds both matrices from savedPosition and savedHeading, with the live or saved zoom chosen
     * by currentZoom. The flat branch is a rotation and uniform scale with Y multiplied by aspect;
     * the tilted branch is a perspective view from the eye.
     */
    private synchronized void updateMatrices(boolean currentZoom) {
        double zoomScale;
        if (currentZoom) {
            // A larger zoom gives a smaller scale, so screen distance per map unit shrinks as zoom
            // grows.
            zoomScale = 0.009330692F / zoom;
        } else {
            zoomScale = 0.009330692F / savedZoom;
        }
        if (!tilted) {
            double sinHeading = Math.sin(savedHeading);
            double cosHeading = Math.cos(savedHeading);
            long negX = -savedPosition[0];
            long negY = -savedPosition[1];
            // Reciprocal of the combined scale, used so the inverse matrix undoes the forward
            // scaling exactly.
            double invDet = 1.0D / (zoomScale * 1.5384615659713745D);
            viewMatrix[0][0] = (float) (cosHeading * zoomScale * 1.5384615659713745D);
            viewMatrix[0][1] = (float) (sinHeading * aspect * zoomScale * 1.5384615659713745D);
            viewMatrix[0][2] = 0.0F;
            viewMatrix[0][3] = (float) ((negX * cosHeading + aspect * negY * sinHeading)
                    * zoomScale * 1.5384615659713745D);
            viewMatrix[1][0] = (float) (-sinHeading * zoomScale * 1.5384615659713745D);
            viewMatrix[1][1] = (float) (cosHeading * aspect * zoomScale * 1.5384615659713745D);
            viewMatrix[1][2] = 0.0F;
            // The horizon offset is added after scaling, so the saved position lands at screen (0,
            // horizon).
            viewMatrix[1][3] = (float) ((negX * -sinHeading + aspect * negY * cosHeading)
                    * zoomScale * 1.5384615659713745D + horizon);
            viewMatrix[2][0] = 0.0F;
            viewMatrix[2][1] = 0.0F;
            viewMatrix[2][2] = 1.0F;
            viewMatrix[2][3] = 0.0F;
            viewMatrix[3][0] = 0.0F;
            viewMatrix[3][1] = 0.0F;
            viewMatrix[3][2] = 0.0F;
            viewMatrix[3][3] = 1.0F;
            inverseMatrix[0][0] = invDet * cosHeading;
            inverseMatrix[0][1] = -sinHeading * invDet;
            inverseMatrix[0][2] = 0.0D;
            // The translation subtracts the horizon offset back out before adding the saved
            // position.
            inverseMatrix[0][3] = (double) (-negX) - ((float) horizon * -sinHeading) * invDet;
            inverseMatrix[1][0] = invDet * (sinHeading / aspect);
            inverseMatrix[1][1] = invDet * (cosHeading / aspect);
            inverseMatrix[1][2] = 0.0D;
            inverseMatrix[1][3] = (double) (-negY) - ((float) horizon * (cosHeading / aspect))
                    * invDet;
            inverseMatrix[2][0] = 0.0D;
            inverseMatrix[2][1] = 0.0D;
            inverseMatrix[2][2] = 1.0D;
            inverseMatrix[2][3] = 0.0D;
            inverseMatrix[3][0] = 0.0D;
            inverseMatrix[3][1] = 0.0D;
            inverseMatrix[3][2] = 0.0D;
            inverseMatrix[3][3] = 1.0D;
        } else {
            // The tilted projection is centered on the eye set by anchorTo, not on the
            // saved position.
            double negEyeX = -eye[0];
            double negEyeY = -eye[1];
            double negEyeZ = -eye[2];
            // The heading is offset by a half turn here, unlike the flat branch.
            double sinHdg = Math.sin(savedHeading - Math.PI);
            double cosHdg = Math.cos(savedHeading - Math.PI);
            double sinP = Math.sin(pitch);
            double cosP = Math.cos(pitch);
            float halfFovH = fov / 2.0F;
            // The 120 and 160 match the screen half-extents that computeBounds uses, so the field
            // of view spans those edges.
            double scaleH = 1.0D / Math.tan(halfFovH) * 120D;
            float halfFovV = verticalFov / 2.0F;
            double scaleV = 1.0D / Math.tan(halfFovV) * 160D;
            viewMatrix[0][0] = (float) (scaleH * cosHdg);
            viewMatrix[0][1] = (float) (sinHdg * aspect * scaleH);
            viewMatrix[0][2] = 0.0F;
            viewMatrix[0][3] = (float) ((cosHdg * negEyeX + sinHdg * negEyeY * aspect) * scaleH);
            viewMatrix[1][0] = (float) (scaleV * (-sinHdg * cosP));
            viewMatrix[1][1] = (float) (cosP * cosHdg * aspect * scaleV);
            viewMatrix[1][2] = (float) (scaleV * sinP);
            viewMatrix[1][3] = (float) ((cosP * (-sinHdg * negEyeX + cosHdg * negEyeY * aspect)
                    + sinP * negEyeZ) * scaleV);
            viewMatrix[2][0] = (float) (sinHdg * sinP);
            viewMatrix[2][1] = (float) (-sinP * cosHdg * aspect);
            viewMatrix[2][2] = (float) cosP;
            viewMatrix[2][3] = (float) (-sinP * (-sinHdg * negEyeX + cosHdg * negEyeY * aspect)
                    + cosP * negEyeZ);
            // Row 3 repeats row 2 (depth along the view), so gridToScreen divides by depth to get
            // the perspective projection.
            viewMatrix[3][0] = (float) (sinHdg * sinP);
            viewMatrix[3][1] = (float) (-sinP * cosHdg * aspect);
            viewMatrix[3][2] = (float) cosP;
            viewMatrix[3][3] = (float) (-sinP * (-sinHdg * negEyeX + cosHdg * negEyeY * aspect)
                    + cosP * negEyeZ);
        }
    }

    /**
     * Returns the internal array itself, so later rebuilds change what the caller holds.
     */
    public final float[][] getMatrix(boolean forGl) {
        return viewMatrix;
    }

    /**
     * The field of view is set only when entering pitch mode; leaving it keeps the last field of
     * view and sets pitch 0, which the next rebuild treats as flat.
     */
    public final void setPitchMode(boolean pitchMode) {
        if (pitchMode) {
            setFov(0.62831855F);
            setPitch(1.0471976F);
        } else {
            setPitch(0.0F);
        }
    }

    /**
     * Maps the four screen corners to the map and returns [minX, maxX, minY, maxY] of them, each
     * clamped to the int range.
     */
    public final int[] computeBounds() {
        int panelH = 0;
        int startY = 0;
        if (tilted) {
            // panelH is always 0 here, so the tilted top row is -160 + mode.
            startY = -160 + mode + panelH;
        } else {
            startY = -160;
        }
        // Each corner is copied out at once because screenToGrid reuses its result array.
        long[] c0 = screenToGrid(-120, startY);
        cornerX[0] = c0[0];
        cornerY[0] = c0[1];
        long[] c1 = screenToGrid(-120, 160);
        cornerX[1] = c1[0];
        cornerY[1] = c1[1];
        long[] c3 = screenToGrid(120, startY);
        cornerX[3] = c3[0];
        cornerY[3] = c3[1];
        long[] c2 = screenToGrid(120, 160);
        cornerX[2] = c2[0];
        cornerY[2] = c2[1];

        long minX = cornerX[0];
        long minY = cornerY[0];
        long maxX = cornerX[0];
        long maxY = cornerY[0];

        for (int i = 1; i < 4; i++) {
            long x = cornerX[i];
            long y = cornerY[i];
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        bounds[0] = minX < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) minX;
        bounds[1] = maxX > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxX;
        bounds[2] = minY < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) minY;
        bounds[3] = maxY > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxY;
        return bounds;
    }

    /**
     * Flat views apply the inverse matrix; tilted views intersect the ray through the screen point
     * with the ground plane.
     */
    public final long[] screenToGrid(int screenX, int screenY) {
        if (!tilted) {
            double x = inverseMatrix[0][0] * (double) screenX + inverseMatrix[0][1] * (double) screenY
                    + inverseMatrix[0][3];
            double y = inverseMatrix[1][0] * (double) screenX + inverseMatrix[1][1] * (double) screenY
                    + inverseMatrix[1][3];
            // Row 3 of the inverse is (0, 0, 0, 1) in every case set in this class, so w is 1.
            double w = inverseMatrix[3][0] * (double) screenX + inverseMatrix[3][1] * (double) screenY
                    + inverseMatrix[3][3];
            x /= w;
            y /= w;
            gridOut[0] = (long) x;
            gridOut[1] = (long) y;
            return gridOut;
        } else {
            // Intersect the view ray with the ground plane
            double[] ray = screenRay(screenX, screenY);
            // The ray meets the ground plane z = 0 where t = -eye z / ray z; a ray parallel to
            // the ground divides by zero.
            double t = -eye[2] / ray[2];
            long hitX = (long) ((double) eye[0] + t * ray[0]);
            // Dividing by aspect undoes the Y scaling applied to map coordinates in the view.
            long hitY = (long) ((double) eye[1] + t * ray[1] / aspect);
            gridOut[0] = hitX;
            gridOut[1] = hitY;
            return gridOut;
        }
    }

    /**
     * Applies the forward matrix and truncates toward zero; in flat mode gw is 1, in tilted mode
     * it is the depth.
     */
    public final int[] gridToScreen(long x, long y) {
        double gx = viewMatrix[0][0] * x + viewMatrix[0][1] * y + viewMatrix[0][3];
        double gy = viewMatrix[1][0] * x + viewMatrix[1][1] * y + viewMatrix[1][3];
        double gw = viewMatrix[3][0] * x + viewMatrix[3][1] * y + viewMatrix[3][3];
        screenOut[0] = (int) (gx / gw);
        screenOut[1] = (int) (gy / gw);
        return screenOut;
    }

    /**
     * Example: X = 0 gives aspect 1, and X = 715827882 (a sixth of 2^32) gives an angle of about
     * pi/3 and aspect about 0.5.
     */
    public final synchronized void updateLongitudeCos() {
        // Cosine of the angle given by the X position over the full 2^32 range
        aspect = Math.cos(position[0] * 2L * Math.PI / 4.294967296E09);
    }

    /**
     * Target and current pitch are set together, so the change is immediate rather than gradual.
     */
    public final void setPitch(float p) {
        pitchTarget = p;
        pitch = pitchTarget;
        dirty = true;
    }

    /**
     * Keeps tan(verticalFov/2) = tan(f/2) / 0.75, the 120:160 screen ratio. Example: f = 1.0 gives
     * tan 0.546, divided by 0.75 gives 0.728, atan 0.630, so verticalFov is about 1.26.
     */
    public final void setFov(float f) {
        fov = f;
        verticalFov = 2.0F * Config.atan((float) Math.tan(f / 2.0F) / 0.75F);
        updateDistance();
        dirty = true;
    }

    /**
     * Places the eye back along the ray through the given screen point at distance zoom * range,
     * so that casting the same ray in screenToGrid hits (originX, originY) again, up to
     * truncation.
     */
    private void anchorTo(long originX, long originY, int screenX, int screenY) {
        double[] ray = screenRay(screenX, screenY);
        eye[0] = (long) ((double) originX - ray[0] * (double) zoom * (double) range);
        eye[1] = (long) ((double) originY - ray[1] * (double) zoom * (double) range / aspect);
        // For a ray pointing down, ray z is negative, so the eye height comes out positive.
        eye[2] = (long) -(ray[2] * (double) zoom * (double) range);
    }

    /**
     * Builds the basis from the live heading and pitch. At pitch 0, forward is (0, 0, -1) and up
     * lies in the ground plane.
     */
    private void updateTilted() {
        double cosP = Math.cos(pitch);
        double sinP = Math.sin(pitch);
        double cosH = Math.cos(heading);
        double sinH = Math.sin(heading);
        forwardVector[0] = -sinH * -sinP;
        forwardVector[1] = cosH * -sinP;
        forwardVector[2] = -cosP;
        upVector[0] = -sinH * cosP;
        upVector[1] = cosH * cosP;
        upVector[2] = -sinP;
        // Right always lies in the ground plane, so horizontal screen offsets never change ray
        // height.
        rightVector[0] = cosH;
        rightVector[1] = sinH;
        rightVector[2] = 0.0D;
        updateDistance();
    }

    /**
     * Distance at which a screen half-width of 120 spans half the field of view; fov 1.0471976
     * gives tan 0.577 and a distance of about 207.8.
     */
    private void updateDistance() {
        double dist = 120D / Math.tan(fov / 2.0F);
        planeCenter[0] = forwardVector[0] * dist;
        planeCenter[1] = forwardVector[1] * dist;
        planeCenter[2] = forwardVector[2] * dist;
    }

    /**
     * The ray runs from the eye through planeCenter shifted by px along right and py along up,
     * normalized; rayDir is reused, so the next call overwrites it.
     */
    public final double[] screenRay(int px, int py) {
        float dx = (float) px;
        float dy = (float) py;
        rayDir[0] = planeCenter[0] + (double) dx * rightVector[0] + (double) dy * upVector[0];
        rayDir[1] = planeCenter[1] + (double) dx * rightVector[1] + (double) dy * upVector[1];
        rayDir[2] = planeCenter[2] + (double) dx * rightVector[2] + (double) dy * upVector[2];
        normalize(rayDir);
        return rayDir;
    }

    /**
     * A zero-length vector gives an infinite scale and NaN components.
     */
    public static final void normalize(double[] v) {
        double len = 1.0D / Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] *= len;
        v[1] *= len;
        v[2] *= len;
    }

    // Takes over the current camera state, keeps the X bounds within ±885000000,
    // wraps Y around the int range, and rebuilds the matrices.
    // Returns whether the camera was dirty.
    public final boolean rebuild() {
        // Saved values are copied first because updateMatrices and computeBounds read them and the
        // eye rather than the live fields.
        tilted = pitch != 0.0F;
        savedPosition[0] = position[0];
        savedPosition[1] = position[1];
        savedHeading = heading;
        savedZoom = zoom;
        updateLongitudeCos();
        updateTilted();
        if (tilted) {
            anchorTo(savedPosition[0], savedPosition[1], 0, horizon);
        }
        updateMatrices(false);
        // This local bounds array is the shared field itself, refreshed on the next computeBounds
        // call.
        int[] bounds = computeBounds();
        boolean clamped = false;
        long maxBound = 885000000L;
        long minBound = -885000000L;
        // Only one X side is corrected per rebuild. Example: bounds[0] = -900000000 moves the
        // position 15000000 to the right.
        if (bounds[0] < minBound) {
            long shift = minBound - bounds[0];
            position[0] += shift;
            clamped = true;
        } else if (bounds[1] > maxBound) {
            long shift = bounds[1] - maxBound;
            position[0] -= shift;
            clamped = true;
        }
        if (!fixedBounds) {
            long posY = position[1];
            // Example: Y = 2147483647 wraps to -2147483646.
            if (posY > Integer.MAX_VALUE - 1) {
                position[1] = (Integer.MIN_VALUE + 2);
                clamped = true;
            } else if (posY < Integer.MIN_VALUE + 1) {
                position[1] = Integer.MAX_VALUE - 2;
                clamped = true;
            }
        }
        // After a shift or wrap, the saved state, eye and matrices are recomputed for the new
        // position; bounds is not recomputed.
        if (clamped) {
            savedPosition[0] = position[0];
            savedPosition[1] = position[1];
            updateLongitudeCos();
            updateTilted();
            if (tilted) {
                anchorTo(savedPosition[0], savedPosition[1], 0, horizon);
            }
            updateMatrices(false);
        }
        // True when a setter ran since the previous call; the constructor leaves dirty set, so the
        // first call returns true.
        return consumeDirty();
    }

    // Copies this camera's applied state into another camera, offsetting Y
    public final void copyTo(Camera target, long offsetY) {
        // Copies the applied (saved) position, heading and zoom, but the current pitch and fov;
        // the target clamps the position unless it is locked.
        target.setPosition(savedPosition[0], savedPosition[1] + offsetY);
        target.setHeading(savedHeading);
        target.setZoom(savedZoom);
        target.setPitch(pitch);
        target.setFov(fov);
        target.horizon = horizon;
        target.mode = mode;
        // The target is rebuilt at once, so its conversions reflect the copied state immediately.
        target.rebuild();
    }

    // Disables position clamping to the int range and Y wrapping
    public final void lock() {
        // Nothing in this class clears the flag again.
        fixedBounds = true;
    }

    static {
        maxElapsed = 1000L;
    }
}
