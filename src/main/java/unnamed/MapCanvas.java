/*
 * Drives an interactive map view that is advanced one frame at a time by updateFrame. The
 * constructor connects a Camera, a MapRenderer that draws into an offscreen image and a GameWorld
 * that runs on its own thread. pressKey and releaseKey set and clear bits in inputMask, and each
 * frame reads that mask to move the cursor, pan, zoom or toggle follow mode. Each frame then
 * either copies the cached offscreen image to the screen and adds the cursor and hover hint, or
 * redraws every layer into the offscreen image first. The full redraw collects hot regions from
 * the renderer, and later cached frames test the cursor against them. cursor holds the screen
 * position and cursorWorld the matching world position, and refreshCursor recomputes the second
 * after every cursor or camera change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interactive map view: renders the map layers into an offscreen buffer,
 * processes navigation input and draws the cursor, hints and overlays.
 * Tile loading runs on a background thread.
 */
public final class MapCanvas {
    /** Pans the map one step to the left. */
    private static final int VIEW_MOVE_LEFT = 8;
    /** Pans the map one step to the right. */
    private static final int VIEW_MOVE_RIGHT = 32;
    /** Pans the map one step up. */
    private static final int VIEW_MOVE_UP = 2;
    /** Pans the map one step down. */
    private static final int VIEW_MOVE_DOWN = 128;
    /** Recentres the map on the cursor position. */
    private static final int CURSOR_CENTER = 4;
    /** Moves the cursor to the next hot region. */
    private static final int JUMP_TO_AREA = 1;
    /** Toggles follow mode. */
    private static final int TOGGLE_FOLLOW = 256;
    /** Moves the cursor up; pans the map when the cursor reaches the edge. */
    private static final int CURSOR_UP = 1024;
    /** Moves the cursor down; pans the map when the cursor reaches the edge. */
    private static final int CURSOR_DOWN = 2048;
    /** Moves the cursor left; pans the map when the cursor reaches the edge. */
    private static final int CURSOR_LEFT = 4096;
    /** Moves the cursor right; pans the map when the cursor reaches the edge. */
    private static final int CURSOR_RIGHT = 8192;
    /** Zooms out by one step. */
    private static final int ZOOM_OUT = 512;
    /** Zooms in by one step. */
    private static final int ZOOM_IN = 16;
    /** Whether frame updates are processed. */
    public boolean active;
    /** Set when the view has been panned or zoomed during the current frame. */
    private boolean moved;
    /**
     * Records of five elements taken from renderer.pendingLabels at the end of each full redraw.
     * Read by the cached-frame hover test, by JUMP_TO_AREA and by buildSelectionKey. Null until
     * the first full redraw has run.
     */
    private Vector hotRegions;
    /**
     * Records of four elements taken from renderer.callouts: two corner int[] points, the callout
     * String and an int[] whose first value is a zoom. Hover tests on these use strict bounds, and
     * the first point's y is the larger one.
     */
    private Vector hoverRegions;
    /** User-configured compass rotation in radians, updated by {@link #setHeading}. */
    private float heading;
    /**
     * Heading from the most recent follow-mode sync. Used to detect when a new
     * value arrives so the view rotation only updates on changes.
     */
    private float lastHeading;
    /**
     * Set by enterTiltedView and cleared by exitTiltedView. In follow mode it selects the compass
     * instead of the player arrow. With Config.enabled off it also decides whether following
     * switches prefetching.
     */
    public boolean expanded = false;
    /** Active camera managing the transformation from grid to screen space. */
    public Camera view;
    /** Secondary camera used to draw the wrapped copy of the map at the world edge. */
    private Camera overlay;
    /**
     * Draws every layer into bufferGraphics and collects the pending labels and callouts that
     * become hotRegions and hoverRegions.
     */
    public MapRenderer renderer;
    /**
     * Graphics of the offscreen image. Full redraws paint into this buffer, and the buffer is
     * later copied to the screen as one image.
     */
    private Graphics bufferGraphics;
    /**
     * Graphics passed to the constructor. The finished buffer is copied here, and the cursor, hint
     * and player arrow are drawn on top of it.
     */
    private Graphics screenGraphics;
    /**
     * Holds the layer vectors and tile state and is run by the worker thread. Snapshots of its
     * layers are taken under each Vector's lock.
     */
    public GameWorld world;
    /**
     * Runs world from the end of the constructor onward.
     */
    private Thread worker;
    /**
     * When set, the camera tracks target and heading instead of the cursor, and any cursor or pan
     * key turns it off.
     */
    public boolean followMode;
    /**
     * Latch that makes CURSOR_CENTER, JUMP_TO_AREA and TOGGLE_FOLLOW act once per press. It is
     * cleared only on a frame where no key bit is held.
     */
    private boolean selectionMade;
    /**
     * Buffer of size width × height that keeps the last full redraw, so cached frames can copy it
     * without redrawing.
     */
    private Image offscreen;
    private int width;
    private int height;
    /** Cursor position in screen coordinates. */
    private int[] cursor;
    /**
     * Index into hotRegions of the record JUMP_TO_AREA visits next. It advances by 5, one record,
     * and goes back to 0 past the end.
     */
    private int hotIndex;
    /**
     * Followed position as {x, y, 0, 1}. Integer.MAX_VALUE in x means no position has arrived yet,
     * and the follow-mode sync is skipped in that case.
     */
    private int[] target;
    /**
     * Position applied by the last follow-mode sync. After a sync it is replaced by a two-element
     * array, and only indexes 0 and 1 are ever read.
     */
    private int[] lastTarget;
    public boolean cursorVisible;
    /**
     * Scales the cursor step. It grows by stepSize each frame a cursor key moves the cursor inside
     * the viewport, is capped at 1.0 while keys are held, and drops to 0.25 on release.
     */
    private float speedFactor;
    /**
     * Milliseconds the same hover text has stayed under the cursor, summed over cached frames
     * only.
     */
    private long hoverTime;
    /**
     * Time of the previous hover-timer update, used to get the delta added to hoverTime.
     */
    private long lastTick;
    /**
     * Amount added to speedFactor per moved frame. With the 0.25 reset value, five held frames
     * raise the speed to 0.5.
     */
    private float stepSize;
    /** True when the current hover text came from a callout region. */
    private boolean fromLabel;
    /**
     * Whether the hover hint is drawn. Cleared once the same text has been
     * hovered for more than five seconds, set again when the text changes.
     */
    private boolean hintVisible;
    /** Bitmask of the currently held keys. */
    private int inputMask = 0;
    /**
     * Text of the label or POI currently under the cursor (may be empty).
     * Updated every frame from the hot regions populated by the renderer.
     */
    private String hoverText;
    /**
     * Hover text seen on the previous frame. If this differs from hoverText,
     * the hint is considered new and must be displayed (hintVisible = true).
     */
    private String lastText;
    /**
     * 105 while the view is tilted or following, otherwise 0. Copied into view.horizon and passed
     * to every draw call.
     */
    private int horizon;
    // Notified of the loader's connection state
    private Walker walker;
    /** Viewport bounds in screen coordinates. */
    private int viewLeft;
    /**
     * Right edge of the viewport. setViewport derives it as left plus width.
     */
    private int viewRight;
    /**
     * Top edge of the viewport. The cursor stays at least half an icon below it in flat views.
     */
    private int viewTop;
    /**
     * Bottom edge of the viewport. It is set only in the constructor, because setViewport leaves
     * it unchanged.
     */
    private int viewBottom;
    /** World coordinates of the cursor. */
    private long[] cursorWorld;
    /**
     * Filled by renderer.drawObjects during a full redraw with Object[] {String, int[] grid point}
     * entries. In follow mode they are projected to the screen and drawn as labels.
     */
    private Vector routeLabels;
    /** Zoom level applied in follow mode while zoomOverride is set. */
    public int zoomLevel;
    /**
     * zoomLevel as of the last follow sync. A difference from zoomLevel triggers a new sync.
     */
    private int lastZoom;
    /**
     * While set, each follow sync forces view.setZoom(zoomLevel). setFollowMode(true) sets it, and
     * zoomStep and setScale clear it.
     */
    public boolean zoomOverride;
    /** Set when the viewport crosses the world's edge and a wrapped copy must be drawn. */
    private boolean edgeWrap;
    /**
     * When set, follow mode keeps the map north-up instead of rotating it with
     * the heading. Set at large scales.
     */
    private boolean flatView = false;
    /**
     * End time of the previous frame. Starting at 0 makes the first measured frameDuration equal
     * the current clock value.
     */
    private long frameStart = 0L;
    /**
     * Milliseconds between the ends of the two most recent frames, used to scale the cursor step.
     */
    private long frameDuration = 0L;
    /**
     * Width of the cursor icon. Half of it is the margin the cursor keeps from the left and right
     * viewport edges.
     */
    private final int cellWidth;
    /**
     * Height of the cursor icon. Half of it is the margin the cursor keeps from the top and bottom
     * viewport edges.
     */
    private final int cellHeight;
    /**
     * Set by requestZoom(true). Each frame then applies one zoom-in step until the animation ends.
     */
    private boolean zoomingIn = false;
    private boolean zoomingOut = false;
    /**
     * Counts the steps of the running zoom animation. The animation ends after 11 steps, or sooner
     * when the zoom limit is reached.
     */
    private int zoomTicks = 0;
    /**
     * Receives each followed position through checkMove during the follow sync.
     */
    public TileMapLoader selectionHandler;

    /**
     * Construction order matters: the renderer needs bufferGraphics, the world needs the renderer,
     * and the renderer then gets the world as its imageLoader. The worker starts only after every
     * field it may touch is set, and refreshCursor runs last because it needs the camera.
     */
    public MapCanvas(Graphics graphics, Image skyImage, Image fogImage,
                     Image cursorIcon, Image selectedCursorIcon,
                     int screenWidth, int screenHeight,
                     Walker currentWalker, String tileBaseUrl, String labelSource,
                     int tileZoomLevel, int[] userPos, float zoomFactor,
                     boolean liveFeed, int unitSystem) {
        routeLabels = new Vector();
        walker = currentWalker;
        active = true;
        width = screenWidth;
        viewRight = width;
        height = screenHeight;
        viewBottom = height;
        viewTop = 0;
        viewLeft = 0;
        edgeWrap = false;
        cellWidth = cursorIcon.getWidth();
        cellHeight = cursorIcon.getHeight();
        this.screenGraphics = graphics;
        followMode = false;
        cursorVisible = true;
        // The initial heading π/2 is what rotateView(0) produces, so a new view starts in the same
        // north-up orientation that leaving follow mode restores.
        view = new Camera(zoomFactor, userPos, 1.5707964F);
        // Second camera at zoom 1 and origin. edgeWrap frames overwrite it through view.copyTo.
        overlay = new Camera(1.0F, new int[]{0, 0}, 0.0F);
        overlay.lock();
        offscreen = Image.createImage(this.width, this.height);
        // hoverText and lastText start different, so the first hover comparison counts as a change
        // and resets hoverTime.
        hoverText = new String("");
        lastText = new String("-");
        this.hintVisible = true;
        lastTick = System.currentTimeMillis();
        speedFactor = 0.5F;
        hotIndex = 0;
        stepSize = 0.05F;
        bufferGraphics = offscreen.getGraphics();
        bufferGraphics.setClip(0, 0, this.width, this.height);
        horizon = 0;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The text stays on screen until the first
        // frame is drawn.
        this.screenGraphics.drawString("Initializing...", 120, 160, 20);
        // (120, 160) is the screen point that screenToGrid treats as offset zero, so the cursor
        // starts over the camera position.
        cursor = new int[]{120, 160};
        cursorWorld = new long[]{0L, 0L};
        // The sentinel values keep the follow sync from running until setTarget supplies a real
        // position.
        target = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 1};
        lastTarget = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 1};
        zoomLevel = 5;
        lastZoom = 5;
        zoomOverride = false;
        renderer = new MapRenderer(bufferGraphics, view,
                skyImage, fogImage, cursorIcon, selectedCursorIcon, unitSystem);
        world = new GameWorld(view, overlay, renderer,
                tileBaseUrl, labelSource, tileZoomLevel, liveFeed);
        renderer.imageLoader = world;
        renderer.updateClip();
        // Prefetches the route's tiles and is told of each followed position.
        selectionHandler = new TileMapLoader(world, view);
        selectionMade = false;
        heading = 0.0F;
        lastHeading = 0.0F;
        worker = new Thread(world);
        worker.setPriority(Thread.NORM_PRIORITY);
        worker.start();
        refreshCursor();
    }

    /**
     * Registers a key press.
     *
     * @param keyCode Canvas key code or game identifier to translate
     */
    public final void pressKey(int keyCode) {
        // OR-ing lets several keys be held at once. An unmapped key adds 0 and changes nothing.
        inputMask |= keyToFlag(keyCode);
    }

    /**
     * Register a raw key release.
     *
     * @param keyCode Canvas key code or game identifier to release
     */
    public final void releaseKey(int keyCode) {
        // Clears only this key's bit, so other held keys keep acting. Releasing an unmapped key
        // changes nothing.
        inputMask &= ~keyToFlag(keyCode);
    }

    /** Releases all keys. */
    public final void clearInput() {
        inputMask = 0;
    }

    /** Maps a key code to its input bit; unknown keys map to 0. */
    private int keyToFlag(int keyCode) {
        // Codes -1 to -4 map to the four cursor bits and the number keys map to pan, zoom and
        // action bits. KEY_NUM7 yields 64, which no constant in this class names.
        int bit = 0;
        switch (keyCode) {
            case -1:
                bit = CURSOR_UP;
                break;
            case -2:
                bit = CURSOR_DOWN;
                break;
            case -3:
                bit = CURSOR_LEFT;
                break;
            case -4:
                bit = CURSOR_RIGHT;
                break;
            case Canvas.KEY_NUM1:
                bit = JUMP_TO_AREA;
                break;
            case Canvas.KEY_NUM2:
                bit = VIEW_MOVE_UP;
                break;
            case Canvas.KEY_NUM3:
                bit = CURSOR_CENTER;
                break;
            case Canvas.KEY_NUM4:
                bit = VIEW_MOVE_LEFT;
                break;
            case Canvas.KEY_NUM5:
                bit = ZOOM_IN;
                break;
            case Canvas.KEY_NUM6:
                bit = VIEW_MOVE_RIGHT;
                break;
            case Canvas.KEY_NUM7:
                bit = 64;
                break;
            case Canvas.KEY_NUM8:
                bit = VIEW_MOVE_DOWN;
                break;
            case Canvas.KEY_NUM9:
                bit = TOGGLE_FOLLOW;
                break;
            case Canvas.KEY_NUM0:
                bit = ZOOM_OUT;
                break;
            // '*', '#', other
        }
        return bit;
    }

    /** Updates the compass heading. */
    public final void setHeading(float newHeading) {
        // In follow mode the world is resumed, and the next frame's sync sees that lastHeading
        // differs from heading and reapplies the camera.
        heading = newHeading;
        if (followMode) {
            world.resume();
        }
        // At large scales follow mode keeps the map north-up.
        if (view.savedZoom < 500.0F) {
            flatView = false; // rotated
            return;
        }
        flatView = true; // flat
    }

    /**
     * Processes the held keys and draws one frame.
     */
    public final void updateFrame() {
        // The outer handler covers the dirty mark after the inner block, so no exception leaves
        // this method.
        try {
            // Reset every frame. Any pan or zoom step sets it, and it decides whether sub-pass 0
            // is skipped and whether the view is marked dirty at the end.
            moved = false;
            // Until the world has map data, nothing is drawn and the frame timing is not updated.
            if (world.getMapData() == null) {
                return;
            }
            try {
                if (active) {
                    view.updateTime();
                    int moveStep;
                    // The step grows with frame time and held-key speed. Example: speedFactor 0.5
                    // and a 50 ms frame give (int)(0.5 × 0.08 × 50) = 2, shifted left by 2 to give
                    // 8. A 100 ms frame gives 16, which is clamped to 8.
                    int moveDelta = moveStep = (int) (speedFactor * 0.08F * (float) frameDuration) << 2;
                    if (moveDelta > 8) {
                        moveStep = 8;
                    }
                    boolean zoomAnimationActive = false;
                    // An animation started by requestZoom takes one step per frame, and zoomTicks
                    // counts 1 to 11 before it stops. It stops early once the zoom passes 0.1
                    // going in or 24000 going out, because the else branch then clears both flags.
                    if (zoomingIn && view.savedZoom > 0.1F) {
                        zoomAnimationActive = true;
                        zoomStep(false);
                        zoomTicks++;
                        if (zoomTicks > 10) {
                            zoomTicks = 0;
                            zoomingIn = false;
                        }
                    } else if (zoomingOut && view.savedZoom < 24000.0F) {
                        zoomAnimationActive = true;
                        zoomStep(true);
                        zoomTicks++;
                        if (zoomTicks > 10) {
                            zoomTicks = 0;
                            zoomingOut = false;
                        }
                    } else {
                        zoomTicks = 0;
                        zoomingOut = false;
                        zoomingIn = false;
                    }
                    // In a tilted follow view the zoom keys change the camera range instead of the
                    // scale. Otherwise they zoom one step per frame while held, and zoom-out is
                    // bounded by 24000.
                    if ((inputMask & ZOOM_IN) != 0) {
                        if (view.tilted && followMode) {
                            view.setNarrowRange();
                            view.markDirty();
                        } else {
                            zoomAnimationActive = true;
                            zoomStep(false);
                        }
                    }
                    if ((inputMask & ZOOM_OUT) != 0) {
                        if (view.tilted && followMode) {
                            view.setWideRange();
                            view.markDirty();
                        } else if (view.savedZoom < 24000.0F) {
                            zoomAnimationActive = true;
                            zoomStep(true);
                        }
                    }
                    // Manual navigation is ignored entirely while the view is tilted and
                    // following.
                    if (!view.tilted || !followMode) {
                        if ((inputMask & CURSOR_UP) != 0) {
                            // The cursor moves by moveStep plus 1 only while it stays more than
                            // half an icon plus half a step below the top. Example: viewTop 0,
                            // cellHeight 16, moveStep 8 lets it move while y > 12. At that point
                            // the map pans instead.
                            if (!view.tilted && cursor[1] > viewTop + (cellHeight >> 1) + (moveStep >> 1)) {
                                cursor[1] -= moveStep;
                                speedFactor += this.stepSize;
                                cursor[1]--;
                                // Clamps the cursor to the half-icon margin so it never leaves the
                                // viewport after a large step.
                                if (cursor[1] < viewTop + (cellHeight >> 1)) {
                                    cursor[1] = viewTop + (cellHeight >> 1);
                                }
                                refreshCursor();
                            } else if (view.tilted && cursor[1] > (cellHeight >> 1) + (moveStep >> 1) + view.mode) {
                                cursor[1] -= moveStep;
                                speedFactor += this.stepSize;
                                cursor[1]--;
                                refreshCursor();
                            } else {
                                // Pans the map by one step when the cursor is at the edge. The
                                // world is resumed so tiles for the new area can load.
                                view.onDrag(0.0F, -1.0F);
                                moved = true;
                                world.resume();
                                refreshCursor();
                            }
                            // Any cursor key leaves follow mode, resets the map to north-up and
                            // shows the cursor again. The same block follows every movement key.
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                        }
                        if ((inputMask & CURSOR_DOWN) != 0) {
                            // Unlike the up key, moving down uses only viewBottom and has no
                            // separate tilted case.
                            if (cursor[1] < viewBottom - (cellHeight >> 1) - (moveStep >> 1)) {
                                cursor[1] += moveStep;
                                speedFactor += this.stepSize;
                                cursor[1]++;
                                refreshCursor();
                            } else {
                                view.onDrag(0.0F, 1.0F);
                                moved = true;
                                world.resume();
                                refreshCursor();
                            }
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                        }
                        if ((inputMask & CURSOR_LEFT) != 0) {
                            if (cursor[0] > viewLeft + (cellWidth >> 1) + (moveStep >> 1)) {
                                cursor[0] -= moveStep;
                                speedFactor += this.stepSize;
                                cursor[0]--;
                                refreshCursor();
                            } else {
                                view.onDrag(-1.0F, 0.0F);
                                moved = true;
                                world.resume();
                                refreshCursor();
                            }
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                        }
                        if ((inputMask & CURSOR_RIGHT) != 0) {
                            if (cursor[0] < viewRight - (cellWidth >> 1) - (moveStep >> 1)) {
                                cursor[0] += moveStep;
                                speedFactor += this.stepSize;
                                cursor[0]++;
                                refreshCursor();
                            } else {
                                view.onDrag(1.0F, 0.0F);
                                moved = true;
                                world.resume();
                                refreshCursor();
                            }
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                        }
                        // The pan keys always move the map and leave the cursor at the same screen
                        // position. refreshCursor then updates its world position.
                        if ((inputMask & VIEW_MOVE_LEFT) != 0) {
                            view.onDrag(-1.0F, 0.0F);
                            moved = true;
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                            refreshCursor();
                            world.resume();
                        }
                        if ((inputMask & VIEW_MOVE_RIGHT) != 0) {
                            view.onDrag(1.0F, 0.0F);
                            moved = true;
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                            refreshCursor();
                            world.resume();
                        }
                        if ((inputMask & VIEW_MOVE_DOWN) != 0) {
                            view.onDrag(0.0F, 1.0F);
                            moved = true;
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                            refreshCursor();
                            world.resume();
                        }
                        if ((inputMask & VIEW_MOVE_UP) != 0) {
                            view.onDrag(0.0F, -1.0F);
                            moved = true;
                            if (followMode) {
                                setFollowMode(false);
                                rotateView(0.0F);
                                cursorVisible = true;
                            }
                            refreshCursor();
                            world.resume();
                        }
                        // Recentres on the point under the cursor once per press, because
                        // selectionMade blocks repeats while the key stays down.
                        if ((inputMask & CURSOR_CENTER) != 0 && !selectionMade) {
                            moveTo(cursorWorld[0], cursorWorld[1]);
                            selectionMade = true;
                        }
                        if ((inputMask & JUMP_TO_AREA) != 0) {
                            // hotIndex may point past the end after a redraw has shrunk
                            // hotRegions, so it is reset before use.
                            int regionCount = hotRegions.size();
                            if (hotIndex >= regionCount) {
                                hotIndex = 0;
                            }
                            if (regionCount > 0) {
                                if (!selectionMade) {
                                    int[] regionBounds = (int[]) hotRegions.elementAt(hotIndex);
                                    // Puts the cursor 35% of an icon width and 40% of an icon
                                    // height inside the region's top-left corner. Example: corner
                                    // (50, 80) with a 20×20 icon gives (57, 88).
                                    cursor[0] = regionBounds[0] + (int) (0.35F * (float) cellWidth);
                                    cursor[1] = regionBounds[1] + (int) (0.4F * cellHeight);
                                    hotIndex += 5;
                                    if (hotIndex >= regionCount) {
                                        hotIndex = 0;
                                    }
                                    selectionMade = true;
                                }
                                refreshCursor();
                            }
                        }
                        if ((inputMask & TOGGLE_FOLLOW) != 0) {
                            if (!selectionMade) {
                                setFollowMode(!followMode);
                                if (!followMode) {
                                    rotateView(0.0F);
                                }
                                view.markDirty();
                                selectionMade = true;
                            }
                        }
                        // With all keys released the one-shot latch is cleared and the speed drops
                        // to 0.25. While any key is held the speed is capped at 1.0 and downloads
                        // are stopped.
                        if (inputMask == 0) {
                            selectionMade = false;
                            speedFactor = 0.25F;
                        } else {
                            if (speedFactor > 1.0F) {
                                speedFactor = 1.0F;
                            }
                            world.stopDownloads();
                        }
                    }
                    if (view.tilted) {
                        horizon = 105;
                    } else if (followMode) {
                        horizon = 105;
                    } else {
                        horizon = 0;
                    }
                    view.horizon = horizon;
                    // The sync runs only in follow mode, only once a real target exists, and only
                    // when the position, heading or zoomLevel changed since the last sync.
                    if (followMode && (lastTarget[0] != target[0] || lastTarget[1] != target[1]
                            || lastHeading != heading || zoomLevel != lastZoom)
                            && target[0] != Integer.MAX_VALUE) {
                        world.suspend();
                        view.setPosition((long) target[0], (long) target[1]);
                        // flatView pins the heading to π/2 instead of rotating the map with the
                        // heading.
                        if (!flatView) {
                            view.setHeading(heading);
                        } else {
                            view.setHeading(1.5707964F);
                        }
                        if (zoomOverride) {
                            view.setZoom(zoomLevel);
                        }
                        // Receives the target with y first and x second.
                        selectionHandler.checkMove(target[1], target[0]);
                        // Record what was applied, so an unchanged target does not trigger a sync
                        // again on the next frame.
                        lastTarget = new int[]{target[0], target[1]};
                        lastHeading = heading;
                        lastZoom = zoomLevel;
                        view.markDirty();
                        world.stopDownloads();
                    }
                    // rebuild reports whether the camera matrix changed. Together with pending
                    // loads this decides between a cached frame and a full redraw.
                    boolean matrixChanged = view.rebuild();
                    int[] viewportBounds = view.computeBounds();
                    edgeWrap = false;
                    // Bounds at the integer limits mean the viewport crosses the world edge, so
                    // the overlay camera gets a copy of the view with an offset for that side. The
                    // two checks are independent, so when both hold the second copy is the one
                    // kept.
                    if (viewportBounds[2] <= Integer.MIN_VALUE) {
                        edgeWrap = true;
                        view.copyTo(overlay, 4294967295L);
                    }
                    if (viewportBounds[3] >= Integer.MAX_VALUE) {
                        edgeWrap = true;
                        view.copyTo(overlay, -4294967295L);
                    }
                    world.setSecondViewEnabled(edgeWrap);
                    // Tile states are not updated during zoom steps, which spares that work on
                    // every animated frame.
                    if (!zoomAnimationActive) {
                        world.updateTileStates();
                    }
                    world.updateVisibleTiles();
                    float tempZoom = view.savedZoom;
                    boolean hasPending = world.tryStartLoad();
                    // When idle outside follow mode, the world is suspended and the view marked
                    // dirty.
                    if (!followMode && !matrixChanged && !world.paused) {
                        world.suspend();
                        view.markDirty();
                    }
                    // Nothing changed and nothing is pending, so the buffer is reused and only the
                    // screen-level extras are drawn.
                    if (!matrixChanged && !hasPending) {
                        // World state unchanged: blit the cached offscreen buffer and refresh the cursor.
                        screenGraphics.drawImage(offscreen, 0, 0, 20);
                        // Drawn straight onto the screen, so the arrow is never kept in the
                        // buffer.
                        if (!followMode && world.mapName != null) {
                            renderer.drawPlayerArrow(target[0], target[1], heading, screenGraphics);
                        }
                        if (cursorVisible) {
                            // Bounds are inclusive on all four sides. The record's text is used
                            // only when the tile key reports the hover zoom as failed. Otherwise
                            // the text is cleared, and the tile is queued unless it is already
                            // pending or cancelled.
                            boolean inHotRegion = false;
                            if (hotRegions != null) {
                                int regionCount = hotRegions.size();
                                // hotRegions stores records of five consecutive elements: top-left
                                // int[], bottom-right int[], label String, Marker and an int[]
                                // whose first value is the zoom. The index therefore steps by 5,
                                // and the size is expected to be a multiple of 5.
                                for (int i = 0; i < regionCount; i += 5) {
                                    int[] topLeft = (int[]) hotRegions.elementAt(i);
                                    int[] bottomRight = (int[]) hotRegions.elementAt(i + 1);
                                    if (!(cursor[0] < topLeft[0]) && !(cursor[0] > bottomRight[0])
                                            && !(cursor[1] < topLeft[1]) && !(cursor[1] > bottomRight[1])) {
                                        inHotRegion = true;
                                        Marker hotEntry = (Marker) hotRegions.elementAt(i + 3);
                                        TileKey hotKey = hotEntry.host;
                                        int[] coords = (int[]) hotRegions.elementAt(i + 4);
                                        int hotZoom = coords[0];
                                        if (hotKey.isFailed(hotZoom)) {
                                            hoverText = (String) hotRegions.elementAt(i + 2);
                                        } else {
                                            hoverText = "";
                                            if (!hotKey.isPending(hotZoom) && !hotKey.isCancelled(hotZoom)) {
                                                world.enqueueTile(hotEntry, hotZoom);
                                            }
                                        }
                                        fromLabel = false;
                                        break;
                                    } else {
                                        // Each record tested before a match clears the text, so a
                                        // miss leaves hoverText empty. With no records at all, the
                                        // previous text stays.
                                        hoverText = "";
                                    }
                                }
                            }
                            String grabText;
                            // Falls back to the label lookup in the first map layer, except in a
                            // tilted view.
                            if (hoverText == null || hoverText.equals("")) {
                                if (!view.tilted
                                        && (grabText = findHoverText(cursorWorld[0], cursorWorld[1])) != null) {
                                    hoverText = grabText;
                                    fromLabel = false;
                                }
                            }
                            // Callouts are tested only when the regions gave no text. They need a
                            // zoom of at least 0. The loop does not break, so the last matching
                            // callout wins.
                            if (hoverRegions != null && (hoverText == null || hoverText.equals(""))) {
                                int calloutCount = hoverRegions.size();
                                for (int idx = 0; idx < calloutCount; idx += 4) {
                                    int[] zoomRef = (int[]) hoverRegions.elementAt(idx + 3);
                                    int calloutZoom = zoomRef[0];
                                    int[] pt1 = (int[]) hoverRegions.elementAt(idx);
                                    int[] pt2 = (int[]) hoverRegions.elementAt(idx + 1);
                                    if (cursor[0] > pt1[0] && cursor[0] < pt2[0] && cursor[1] > pt2[1]
                                            && cursor[1] < pt1[1] && -1 < calloutZoom) {
                                        hoverText = (String) hoverRegions.elementAt(idx + 2);
                                        fromLabel = true;
                                    }
                                }
                            }
                            // The delta also covers any full redraws since the last cached frame,
                            // because only this path updates lastTick.
                            long deltaMs = System.currentTimeMillis() - lastTick;
                            lastTick = System.currentTimeMillis();
                            // An unchanged text hides the hint after more than 5000 ms. Example:
                            // at 40 ms per cached frame the hint disappears on the 126th frame.
                            // Any new text shows it again.
                            if (lastText.equals(hoverText)) {
                                hoverTime += deltaMs;
                                if (hoverTime > 5000L) {
                                    hintVisible = false;
                                }
                            } else {
                                hoverTime = 0L;
                                hintVisible = true;
                            }
                            renderer.drawIcon(cursor[0], cursor[1], screenGraphics, inHotRegion);
                            if (hoverText != null && !hoverText.equals("") && hintVisible) {
                                renderer.drawWrappedText(screenGraphics, viewLeft, viewRight, viewTop,
                                        viewBottom, hoverText);
                            }
                            // Remembered for the next frame's comparison. A null text is not
                            // stored, so lastText never becomes null.
                            if (hoverText != null) {
                                lastText = hoverText;
                            }
                        }
                    } else {
                        // Perform a full redraw of all layers and overlays.
                        Vector[] layerBuckets = world.layers;
                        bufferGraphics.setColor(GameWorld.backgroundColor);
                        bufferGraphics.fillRect(0, 0, width, height);
                        renderer.clearPendingLabels();
                        renderer.clearLabelTexts();
                        renderer.clearCallouts();
                        // Sub-pass 0 is skipped while the map is moving or following, so those
                        // frames draw only sub-pass 1.
                        int firstSubPass = 0;
                        if (moved || followMode) {
                            firstSubPass = 1;
                        }
                        int[] viewBounds = view.computeBounds();
                        // Overview tiles are drawn first, so every layer is painted over them.
                        drawMarkers(viewBounds, horizon);
                        routeLabels.removeAllElements();
                        Object lastObject = null;
                        Marker[][] tileSnapshots = new Marker[layerBuckets.length][];
                        renderer.clearLabelBounds();
                        renderer.clearImageOverlays();
                        // Each enabled layer is copied under its Vector's lock, so the worker
                        // thread can change the layers while drawing runs unlocked. Disabled
                        // layers keep a null entry, and the draw loops skip them with the same
                        // check.
                        for (int copyIdx = 0; copyIdx < layerBuckets.length; copyIdx++) {
                            if (world.isLevelEnabled(copyIdx)) {
                                Vector snapshotSource = layerBuckets[copyIdx];
                                synchronized (snapshotSource) {
                                    int snapLen = snapshotSource.size();
                                    tileSnapshots[copyIdx] = new Marker[snapLen];
                                    for (int snapIdx = 0; snapIdx < snapLen; snapIdx++) {
                                        tileSnapshots[copyIdx][snapIdx] = (Marker) snapshotSource.elementAt(snapIdx);
                                    }
                                }
                            }
                        }
                        // The pass loop is outermost, so pass 0 of every tile is drawn before pass
                        // 1 of any tile, and each higher pass paints over all lower ones.
                        for (int pass = 0; pass <= 15; pass++) {
                            for (int sub = firstSubPass; sub <= 1; sub++) {
                                for (int li = 0; li < layerBuckets.length; li++) {
                                    if (world.isLevelEnabled(li)) {
                                        for (int ti = 0; ti < tileSnapshots[li].length; ti++) {
                                            // Rechecked per tile, because the world thread can
                                            // drop the map data during the redraw.
                                            if (world.getMapData() != null) {
                                                drawSprite(tileSnapshots[li][ti], pass, sub, firstSubPass,
                                                        viewBounds, horizon, moved, routeLabels, false, view);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Draws the same snapshots a second time through the overlay camera and
                        // its own bounds, to fill the wrapped side of the world edge.
                        if (edgeWrap) {
                            int[] copyBounds = overlay.computeBounds();
                            for (int copyPass = 0; copyPass <= 15; copyPass++) {
                                for (int copySub = firstSubPass; copySub <= 1; copySub++) {
                                    for (int copyLi = 0; copyLi < layerBuckets.length; copyLi++) {
                                        if (world.isLevelEnabled(copyLi)) {
                                            for (int copyTi = 0; copyTi < tileSnapshots[copyLi].length; copyTi++) {
                                                Marker copyEntry = tileSnapshots[copyLi][copyTi];
                                                drawSprite(copyEntry, copyPass, copySub, firstSubPass,
                                                        copyBounds, horizon, moved, routeLabels, false, overlay);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        drawEdgeConnectors(viewBounds, view);
                        // From here on, cached frames test the cursor against the regions gathered
                        // by this redraw.
                        hotRegions = renderer.pendingLabels;
                        hoverRegions = renderer.callouts;
                        bufferGraphics.setColor(Config.frameCount);
                        bufferGraphics.setFont(Config.plainFont);
                        // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so the name sits
                        // centred on the viewport's bottom edge.
                        bufferGraphics.drawString(world.getMapName(),
                                viewLeft + (viewRight - viewLeft >> 1), viewBottom - 2, 33);
                        // Outside follow mode the labels are drawn only once the world is idle. In
                        // follow mode the route labels are drawn instead, unless the view is
                        // tilted and Config.enabled is off.
                        if (!followMode && world.isIdle()) {
                            drawOverlay();
                            renderer.drawLabelTexts();
                        } else if (followMode && (!view.tilted || Config.enabled)) {
                            renderer.clearOccupiedBoxes();
                            int pLen = routeLabels.size();
                            for (int pI = 0; pI < pLen; pI++) {
                                Object[] lblData = (Object[]) routeLabels.elementAt(pI);
                                String lblText = (String) lblData[0];
                                int[] lblLoc = (int[]) lblData[1];
                                // Route labels store grid points, so they are projected with the
                                // current camera at draw time.
                                int[] lblPos = view.gridToScreen(lblLoc[0], lblLoc[1]);
                                renderer.drawLabel(lblText, lblPos[0], lblPos[1]);
                            }
                        }
                        if (view.tilted) {
                            renderer.drawBackground();
                        }
                        renderer.drawImageOverlays(view.getMatrix(true));
                        // The walker's visibility follows the loader's connection state.
                        walker.setVisible(world.isConnected());
                        if (world.isConnected()) {
                            GameWorld.notifyReader();
                        }
                        // The follow marker goes into the buffer, so later cached frames show it
                        // without drawing it again.
                        if (followMode) {
                            if (expanded) {
                                renderer.drawCompass(120);
                            } else {
                                renderer.drawPlayerArrow(target[0], target[1], heading, bufferGraphics);
                            }
                        }
                        renderer.drawHeadingArrow(viewRight - 14, viewBottom - 53, view.heading);
                        if (!view.tilted) {
                            renderer.drawScaleBar(viewRight, viewBottom, tempZoom);
                        }
                        // The cursor is drawn on the screen and not in the buffer, so cached
                        // frames can redraw it at a new position.
                        screenGraphics.drawImage(offscreen, 0, 0, 20);
                        if (cursorVisible) {
                            renderer.drawIcon(cursor[0], cursor[1], screenGraphics, false);
                        }
                        // Runs after the redraw because the camera may have moved this frame.
                        refreshCursor();
                        // Requires target y below viewTop. The Integer.MAX_VALUE sentinel also
                        // passes this test.
                        if (!followMode && world.mapName != null && viewTop < target[1]) {
                            renderer.drawPlayerArrow(target[0], target[1], heading, screenGraphics);
                        }
                    }
                    // Measured after drawing, so the next frame's step scales with this frame's
                    // full cost.
                    frameDuration = System.currentTimeMillis() - frameStart;
                    frameStart = System.currentTimeMillis();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            if (moved) {
                view.markDirty();
            }
        } catch (Exception fatalExc) {
            fatalExc.printStackTrace();
        }
    }

    /**
     * Shared by the layer loops and drawMarkers. A failure is caught here per marker, so one bad
     * marker does not stop the rest of the frame.
     */
    private void drawSprite(Marker entry, int level, int subPass, int firstSubPass,
                            int[] viewport, int horizon, boolean movedFlag, Vector routeLabels,
                            boolean renderShadows, Camera cam) {
        try {
            // A tile older than the loader's age limit for its layer is stale. It is reloaded and
            // the view marked dirty instead of drawing it. renderShadows forces drawing regardless.
            if (!entry.hasExpired(world.getMaxAge(entry.mode)) || renderShadows) {
                renderer.drawObjects(entry, level, subPass, firstSubPass, viewport,
                        horizon, movedFlag, routeLabels, renderShadows, cam);
            } else {
                world.reloadTiles(entry.mode);
                view.markDirty();
            }
        } catch (Exception renderExc) {
            renderExc.printStackTrace();
        }
    }

    /**
     * Its only caller already requires follow mode off, so the check below passes in that call.
     */
    private void drawOverlay() {
        // Skipped while the view is tilted in follow mode
        if (!view.tilted || !followMode) {
            renderer.drawLabels(world.tiles, false);
        }
    }

    /** Converts the screen cursor position to world coordinates. */
    public final long[] getWorldCursor() {
        // Same conversion as refreshCursor, but it returns a new array and leaves cursorWorld
        // unchanged.
        return view.screenToGrid(cursor[0] - 120, cursor[1] - 160);
    }

    /** Sets the target coordinates to follow. */
    public final void setTarget(int lon, int lat) {
        // Only stores the position. The next frame's follow sync applies it, so nothing moves
        // outside follow mode.
        target[0] = lon;
        target[1] = lat;
        if (followMode) {
            world.resume();
        }
    }

    /** Centres the view on the given world position and puts the cursor in the middle. */
    public final void moveTo(long x, long y) {
        // The matrix is rebuilt before refreshCursor, so the cursor's world position is computed
        // with the new centre.
        view.setPosition(x, y);
        view.rebuild();
        world.resume();
        cursor[0] = 120;
        cursor[1] = 160;
        refreshCursor();
        view.markDirty();
    }

    /** Sets the viewport's left and top edge and its width in screen coordinates. */
    public final void setViewport(int x, int y, int w) {
        // Only the left, top and right edges change. viewBottom keeps its constructor value.
        viewLeft = x;
        viewTop = y;
        viewRight = x + w;
        view.markDirty();
    }

    /** Sets the zoom; like a manual zoom it cancels the follow-mode zoom override. */
    public final void setScale(float scale) {
        // Clearing zoomOverride stops follow syncs from replacing this scale with zoomLevel.
        view.setZoom(scale);
        zoomOverride = false;
        world.resume();
    }

    /** Enables or disables following the target position. */
    public final void setFollowMode(boolean enabled) {
        // Following hides the cursor and re-enables the zoom override. Autorefresh is switched
        // only in the expanded view when Config.enabled is off.
        cursorVisible = !enabled;
        followMode = enabled;
        zoomOverride = enabled;
        world.loading = enabled;
        renderer.labelsEnabled = enabled;
        if (expanded && !Config.enabled) {
            world.prefetchEnabled = !enabled;
        }
        // Resumed so the world reacts to the new mode on the next frame.
        world.resume();
    }

    /**
     * Zooms the view in or out around the cursor, or around the view position
     * in follow mode.
     */
    private void zoomStep(boolean zoomOut) {
        // Following zooms around the camera position with zero offset. Otherwise it passes the
        // cursor's world point and its offset from (120, 160). zoomOverride is cleared because the
        // user picked a zoom by hand.
        if (followMode) {
            view.applyZoom(zoomOut, view.getX(), view.getY(), 0, 0);
        } else {
            view.applyZoom(zoomOut, cursorWorld[0], cursorWorld[1], cursor[0] - 120, cursor[1] - 160);
        }
        moved = true;
        world.resume();
        zoomOverride = false;
    }

    /** Requests a smooth zoom transition in the chosen direction. */
    public final void requestZoom(boolean zoomIn) {
        // Setting one direction clears the other, so a new request replaces a running animation in
        // the opposite direction.
        if (zoomIn) {
            zoomingIn = true;
            zoomingOut = false;
        } else {
            zoomingIn = false;
            zoomingOut = true;
        }
    }

    /** Sets the view heading from the given angle, offset by a quarter turn. */
    public final void rotateView(float rad) {
        // Adds π/2 and wraps a negative result once by 2π. Example: 0 gives π/2, and -2 gives
        // -0.429 + 6.283 = 5.854. Results of 2π or more are not reduced.
        float inc;
        if ((inc = rad + 1.5707964F) < 0.0F) {
            inc += 6.2831855F;
        }
        view.setHeading(inc);
        world.resume();
    }

    /**
     * Builds a key for the current selection in the form:
     * C:x:y:flag:text. Returns an empty string when no selection
     * is available under the cursor.
     */
    public final String buildSelectionKey() {
        // A key is built only when there is hover text and at least one hot region. Coordinates
        // are cast to int, and the flag is 1 for callout text. Example: "C:100:200:0:Park".
        String selKey = "";
        if (!hoverText.equals("") && hotRegions != null && hotRegions.size() > 0) {
            long[] worldCursor = getWorldCursor();
            int f = fromLabel ? 1 : 0;
            selKey = new String("C:" + (int) worldCursor[0] + ":" + (int) worldCursor[1] + ":" + f + ":" + hoverText);
        }
        return selKey;
    }

    /**
     * Returns the active target (when followMode is enabled, that is the
     * player position) or the cursor position otherwise.
     */
    public final int[] getSelectedTile() {
        // In follow mode the live target array itself (four elements) is returned. Otherwise a new
        // two-element array is built from the cursor.
        if (!followMode) {
            long[] worldCursor = getWorldCursor();
            return new int[]{(int) worldCursor[0], (int) worldCursor[1]};
        }
        return target;
    }

    /** Applies a theme to the renderer and the loader. */
    public final void setTheme(boolean dark, Image skyImage, Image fogImage) {
        renderer.setTheme(dark, skyImage, fogImage);
        world.selectMapData(dark);
    }

    /** Clears all loaded data and stops the loader. */
    public final void resetWorld() {
        // Flushes the cache first, then clears the flag the loader reads.
        world.flushCache();
        world.running = false;
    }

    /** Leaves the expanded, tilted view. */
    public final void exitTiltedView() {
        // Leaving the tilted view turns prefetching back on when following.
        if (view.tilted) {
            view.setPitchMode(false);
        }
        if (followMode) {
            world.prefetchEnabled = true;
        }
        expanded = false;
        refreshCursor();
    }

    /** Switches to the expanded, tilted view. */
    public final void enterTiltedView() {
        // With Config.enabled off, following in the tilted view turns prefetching off, matching
        // setFollowMode's rule for the expanded view.
        if (!view.tilted) {
            view.setPitchMode(true);
        }
        if (followMode && !Config.enabled) {
            world.prefetchEnabled = false;
        }
        expanded = true;
        refreshCursor();
    }

    /** Recomputes the cursor's world coordinates. */
    public final void refreshCursor() {
        // Must run after any change to the cursor or the camera. Example: cursor (130, 150) is
        // passed as offset (10, -10).
        long[] coord = view.screenToGrid(cursor[0] - 120, cursor[1] - 160);
        cursorWorld[0] = coord[0];
        cursorWorld[1] = coord[1];
    }

    /**
     * Each overview tile is drawn for all 16 levels in sub-pass 1 with renderShadows set, so
     * drawSprite skips its expiry check for them. No route labels are collected.
     */
    public final void drawMarkers(int[] bounds, int horizon) {
        Marker[] markers;
        if ((markers = world.overviewTiles) != null) {
            for (int i = 0; i < markers.length; i++) {
                Marker mark;
                if ((mark = markers[i]) != null) {
                    for (int level = 0; level <= 15; level++) {
                        drawSprite(mark, level, 1, -1, bounds, horizon, false, null, true, view);
                    }
                }
            }
        }
    }

    /**
     * Uses the same integer-limit tests as edgeWrap, drawing one connector for each side where the
     * view reaches the world edge.
     */
    private void drawEdgeConnectors(int[] bounds, Camera cam) {
        if (bounds[2] <= Integer.MIN_VALUE) {
            renderer.drawConnector(true, bounds, cam);
        }
        if (bounds[3] >= Integer.MAX_VALUE) {
            renderer.drawConnector(false, bounds, cam);
        }
    }

    /**
     * Returns the label of the first tile in the current layer found at the
     * given world position, or null.
     */
    private String findHoverText(long worldX, long worldY) {
        // The layer is chosen through layerIndexOf(0) on the map data and copied under its lock.
        // The first tile whose label lies at the point wins.
        Marker[] entries;
        Vector source = world.layers[world.getMapData().layerIndexOf(0)];
        synchronized (source) {
            entries = new Marker[source.size()];
            source.copyInto(entries);
        }
        for (int i = 0; i < entries.length; i++) {
            String lbl;
            if ((lbl = renderer.findLabelAt(worldX, worldY, entries[i], view.savedZoom)) != null) {
                return lbl;
            }
        }
        return null;
    }
}
