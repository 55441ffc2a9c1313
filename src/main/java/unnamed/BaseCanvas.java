/*
 * Full-screen canvas base that paints each frame in a fixed order: the subclass background, the
 * subclass content, then the status bar with its title text, and finally a flush to the screen.
 * Subclasses must set resources and player before start runs, because start reads an icon from
 * resources and writes player.tileSize. The status bar is drawn only while player.dirty and
 * statusVisible are true and a current state exists. Key presses go first to the world view's
 * active hittable, then to the soft keys, then to the 7 key, and then to the world view.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas {
    public IconLoader resources;
    public Settings settings;
    public RaceState routeSession;
    public PlayerState player;
    public WorldView worldView;
    public boolean statusVisible = true;
    public int mode = 1;
    public Image barImage;
    public boolean dirty = true;
    public int width;
    public int height;
    public boolean nightMode = false;
    /**
     * Height of the system bold medium font plus 4 pixels of spacing; HeaderOverlay uses it to
     * place the walker one row above the bottom.
     */
    public static final int fontHeight = Font.getFont(0, 1, 0).getHeight() + 4;
    public Graphics graphics;
    public SoftKeyHandler softKeys;
    public static final Font fontLarge = Font.getFont(64, 1, 16);
    public static final Font fontMedium = Font.getFont(64, 1, 0);
    public static final Font fontSmall = Font.getFont(64, 1, 8);
    public int titleWidth;
    public int padding;
    public int rightX;
    public int titleX;
    public int limitX;
    public int margin;
    public Image barCache;
    /**
     * Static, so it is shared by every canvas; buildStatusText clears it on each call and returns
     * a new String built from it.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Static record of the destination name last drawn, so the bottom strip is repainted only when
     * the name changes, even across canvases.
     */
    private static String lastTitle = "";
    public Image cachedImage;
    public int cachedIndex;

    public BaseCanvas() {
        super(false);
        // Sentinel meaning no place icon is cached yet, so the first dirty paint in a subclass
        // loads one.
        cachedIndex = Integer.MIN_VALUE;
        setFullScreenMode(true);
        graphics = getGraphics();
        // Fixed layout size rather than the canvas's reported size; all bar and title positions
        // derive from these two values.
        width = 240;
        height = 320;
    }

    /**
     * Needs resources and player already assigned, because it reads small icon 17 and writes
     * player.tileSize.
     */
    public final void start(WorldView worldView) {
        this.worldView = worldView;
        settings = Settings.getInstance();
        routeSession = settings.routeSession;
        barImage = IconLoader.loadImageFile("/BLUEBAR.png");
        Image image = resources.getSmallIcon(17);
        // The title width is the width of "000000" in the bitmap font.
        titleWidth = measureTitleWidth();
        padding = (0);
        titleWidth += 2 * padding;
        // The title box hugs the right edge and icon 17 sits just left of it; for example, a
        // measured width of 60 with padding 0 gives titleX 180, and a 16-pixel icon gives rightX
        // 164 and limitX 180.
        titleX = width - titleWidth;
        rightX = titleX - image.getWidth();
        limitX = titleX + padding;
        margin = 5;
        // Shares the title width with the player as its tile size.
        player.tileSize = titleWidth;
    }

    public final int measureTitleWidth() {
        return FontLoader.get("/mapfont.bmf").createStrip("000000").maxWidth;
    }

    public final void setStatusVisible(boolean visible) {
        statusVisible = visible;
        dirty = true;
    }

    /**
     * Cycles through 1, 2, 3 and back to 1.
     */
    public final void nextMode() {
        ++mode;
        if (mode > 3) {
            mode = 1;
        }
    }

    public final void setMode(int mode) {
        // Any value outside 1 to 3 falls back to 1.
        if (mode >= 1 && mode <= 3) {
            this.mode = mode;
        } else {
            this.mode = 1;
        }
    }

    /**
     * Later draws cover earlier ones, so the status bar always ends up above the content;
     * flushGraphics then shows the off-screen buffer.
     */
    public final void render() {
        paintBackground(graphics);
        paintContent(graphics);
        drawStatusBar(graphics);
        flushGraphics();
    }

    public final void drawStatusBar(Graphics g) {
        if (player.dirty && statusVisible && settings.currentState != null) {
            if (nightMode) {
                // In night mode an inverted copy of the main icon is made each time the bar is
                // drawn.
                barCache = resources.invertImage(player.mainIcon, false);
            } else {
                barCache = player.mainIcon;
            }
            TextStrip strip;
            (strip = player.labelStrip).setHighlight(nightMode, this.resources);
            // The bar is as tall as the text strip plus 6 pixels.
            int barHeight = strip.totalHeight + 6;
            // If there is no icon, nothing of the bar is drawn, although the strip highlight has
            // already been set.
            if (barCache == null) {
                return;
            }
            // Anchor 20 is TOP|LEFT, so the icon's top-left corner sits 2 pixels left of rightX.
            g.drawImage(barCache, rightX - 2, 2, 20);
            if (nightMode) {
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }
            // The rounded background behind the title appears only while the world view is
            // running.
            if (!worldView.isPaused()) {
                g.fillRoundRect(titleX, 2, titleWidth - 2, barHeight,
                        10, 10);
            }
            if (nightMode) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            // A stale reading skips the strip and draws the label with a "---" prefix in whatever
            // font is current.
            if (!player.stale) {
                strip.paint(limitX + 2, this.margin, g);
                g.setFont(fontLarge);
                g.drawString(player.labelText, limitX + strip.maxWidth,
                        strip.totalHeight - 3 - fontLarge.getBaselinePosition(), 20);
            } else {
                g.drawString(new StringBuffer().append("---").append(player.labelText).toString(), limitX + strip.maxWidth,
                                strip.totalHeight - 3 - fontLarge.getBaselinePosition(), 20);
            }
            int extraWidth;
            extraWidth = 0;
            int rowHeight;
            // Half a strip row is used as the gap between the bar and the GPS and direction icons.
            rowHeight = (rowHeight = strip.rowHeight) >> 1;
            Image icon;
            int x = this.width;
            Object unused = null;
            // Anchor 24 is TOP|RIGHT; the GPS icon goes against the right edge, and x then moves
            // left by its width so the direction icon lands beside it.
            if (player.gpsFlag && (icon = player.gpsIcon) != null) {
                g.drawImage(player.gpsIcon, x, barHeight + rowHeight, 24);
                x -= player.gpsIcon.getWidth();
            }
            if (player.dirFlag && (icon = player.dirIcon) != null) {
                g.drawImage(player.dirIcon, x, barHeight + rowHeight, 24);
            }
            drawTitle(g);
        }
    }

    /**
     * Draws only while paused: the mode's status text is centred (anchor 17, TOP|HCENTER) under
     * the bar icon. The destination strip at the bottom (anchor 65, BOTTOM|HCENTER) is drawn only
     * when the name has changed.
     */
    public final void drawTitle(Graphics g) {
        String text;
        if (worldView.isPaused()) {
            if (!(text = buildStatusText()).equals("")) {
                if (mode == 1) {
                    g.setFont(fontMedium);
                } else {
                    g.setFont(fontMedium);
                }
                g.drawString(text, width / 2, this.barCache.getHeight() + 5, 17);
                g.setFont(fontLarge);
            }
            if (!lastTitle.equals(player.destName)) {
                lastTitle = player.destName;
                if (!lastTitle.equals("")) {
                    if (nightMode) {
                        g.setColor(7960953);
                    } else {
                        g.setColor(10066431);
                    }
                    g.fillRect(0, height - 20, width, 22);
                    g.setFont(fontSmall);
                    if (nightMode) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(UnitFormatter.truncateToWidth(lastTitle, width, fontSmall), width >> 1,
                            height - 7, 65);
                    g.setFont(fontLarge);
                }
            }
        }
    }

    /**
     * Mode 1 gives distance, duration and speed separated by spaces, mode 2 gives the current hop
     * name cut to the screen width, and mode 3 gives an empty string, so drawTitle shows no text.
     */
    public final String buildStatusText() {
        int unitSystem = settings.localeIndex;
        textBuffer.setLength(0);
        String detail;
        switch (mode) {
            case 1:
                UnitFormatter.appendDistance(unitSystem, routeSession.routeLength, textBuffer);
                textBuffer.append(' ');
                UnitFormatter.appendDuration(routeSession.routeTime, textBuffer, false);
                textBuffer.append(' ');
                UnitFormatter.appendSpeed(unitSystem, player.speed,
                        textBuffer);
                break;
            case 2:
                if (!(detail = player.currentHopName).equals("")) {
                    textBuffer.append(UnitFormatter.truncateToWidth(detail, width, fontMedium));
                }
                break;
        }
        return textBuffer.toString();
    }

    public abstract void paintContent(Graphics g);

    public abstract void paintBackground(Graphics g);

    /**
     * getGameAction may throw for keys that have no game action; MIN_VALUE is then passed on to
     * mean that no action applies.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = Integer.MIN_VALUE;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        Hittable active;
        if ((active = worldView.hittable) != null && active.handleKey(keyCode, gameAction)) {
            return;
        }
        if (softKeys.handleKey(keyCode, gameAction)) {
            return;
        }
        // '7' is the key of showInfo.
        if (keyCode == KEY_NUM7) {
            showInfo();
        }
        // The 7 key still reaches the world view after showInfo.
        worldView.handleKey(keyCode);
    }

    /**
     * Cycles the status text modes when paused, otherwise toggles the status bar; the map page
     * offers it as a command labelled "(7)".
     */
    public final void showInfo() {
        if (worldView.isPaused()) {
            dirty = true;
            nextMode();
        } else {
            statusVisible = !statusVisible;
            dirty = !dirty;
        }
    }

    /**
     * Repeated keys are ignored.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Key releases bypass the hittable and soft keys and go straight to the world view.
     */
    public final void keyReleased(int keyCode) {
        worldView.keyReleased(keyCode);
    }
}
