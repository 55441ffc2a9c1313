/*
 * Renders the navigation status panel by gathering a title, a subtitle, a distance-and-speed
 * picture, a background and marker images, then passing them to the subclass through drawScreen.
 * renderInfo draws the two values into one image that it keeps and reuses. play takes the
 * background from either one fixed large icon or the given tile, and swaps to an inverted copy
 * when nightMode changes. backgroundImage, lastBackgroundSource, backgroundInverted and
 * skipNextBackground persist across play calls, so images are reloaded or inverted again only on a
 * change.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class StatusScreen extends BasePanel implements CommandListener {

    public Command backCommand;
    public Command rerouteCommand;
    public Command helpCommand;
    public Command sendCommand;
    /**
     * Font.getFont(32, 1, 16) selects the monospace face, bold style and large size.
     */
    public final Font smallFont;

    public Image topIcon;
    public Image bottomIcon;

    public int highlightIndex;

    public int textColor;
    private StringBuffer textBuffer;
    private Image renderedImage;
    private static FontLoader mapFont = FontLoader.get("/mapfont.bmf");
    private Image backgroundImage;
    private TileInfo lastBackgroundSource;
    private boolean backgroundInverted;
    /**
     * True after play loaded the fixed background, so later fixed calls skip the load and the next
     * tile call reloads its own image.
     */
    private boolean skipNextBackground;

    public StatusScreen() {
        this.backCommand = Commands.backCommand;
        this.rerouteCommand = Commands.cancelCommand;
        this.helpCommand = Commands.helpCommand;
        this.smallFont = Font.getFont(32, 1, 16);
        this.highlightIndex = -1;
        this.textColor = -16777216;
        this.textBuffer = new StringBuffer();
        this.renderedImage = null;
        this.backgroundImage = null;
        this.lastBackgroundSource = null;
        this.backgroundInverted = false;
        this.skipNextBackground = false;
        this.sendCommand = new Command(Icons.getString((short)222), Command.SCREEN, 1);
    }
    
    public final void commandAction(Command cmd, Displayable targetDisplay) {
        if (cmd == backCommand) {
            this.goBack();
            return;
        }
        if (cmd == sendCommand) {
            super.showMenu();
            return;
        }
        if (cmd == rerouteCommand) {
            this.refreshView();
            return;
        }
        if (cmd == Commands.dayModeCommand || cmd == Commands.nightModeCommand) {
            this.toggleNightMode();
            return;
        }
        if (cmd == helpCommand) {
            super.showHelp();
            return;
        }
        if (cmd == Commands.exitCommand) {
            settings.lastCost = 2;
            screenManager.showPage(2, true);
        }
    }

    public final synchronized Image renderInfo(final int distance, final int speed) {//把距离和速度两行文字绘制到同一张图片上
        // The distance text must contain a space between number and unit. E.g. text "12 km" puts
        // "12" in the bitmap-font strip and " km", space included, in smallFont; with no space,
        // indexOf returns -1 and substring throws.
        this.textBuffer.setLength(0);
        UnitFormatter.appendDistance(settings.localeIndex, distance, this.textBuffer);
        String text;
        final String number = (text = this.textBuffer.toString()).substring(0, text.indexOf(32));
        final TextStrip strip = mapFont.createStrip(number);

        strip.wrap(strip.maxWidth, strip.maxWidth, 0, 20);

        // The height is taken from the strip's total height less 3, but the image is created only
        // on the first call, so later calls draw into that first size.
        final int height = strip.totalHeight - 3;
        final String unit = text.substring(text.indexOf(' '));
        strip.setHighlight(nightMode, Icons);
        if (this.renderedImage == null) {
            // The width is 90% of the panel width in integer steps, e.g. 240 - 24 = 216.
            this.renderedImage = Image.createImage(this.getPanelWidth() - 10 * this.getPanelWidth() / 100, height);
        }
        final Graphics graphics = this.renderedImage.getGraphics();
        // The whole image is refilled first, white by day and black at night, because the same
        // image is reused and old text would show through.
        if (!nightMode) {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, this.renderedImage.getWidth(), height);
            graphics.setColor(-16777216);
        }
        else {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, this.renderedImage.getWidth(), height);
            graphics.setColor(-2949120);
        }
        graphics.setFont(this.smallFont);
        // Anchor 40 is BOTTOM|RIGHT, so the unit ends at the right edge and the number strip is
        // painted just left of it; anchor 36 below is BOTTOM|LEFT, for the speed at x 0.
        graphics.drawString(unit, this.renderedImage.getWidth(), height, 40);
        strip.paint(this.renderedImage.getWidth() - this.smallFont.stringWidth(unit) - strip.maxWidth, 0, graphics);
        this.textBuffer.setLength(0);
        UnitFormatter.appendSpeed(settings.localeIndex, speed, this.textBuffer);
        final String speedText;
        final String speedValue = (speedText = this.textBuffer.toString()).substring(0, speedText.indexOf(' '));
        // Unlike the distance unit, the speed unit leaves out the space and is drawn 2 pixels
        // after the value.
        final String speedUnit = speedText.substring(speedText.indexOf(' ') + 1);
        graphics.drawString(speedValue, 0, height, 36);
        graphics.setFont(this.smallFont);
        graphics.drawString(speedUnit, this.smallFont.stringWidth(speedValue) + 2, height, 36);
        return this.renderedImage;
    }

    public final void play(final String title, final String subtitle, final int distance, final int speed, final String label, final TileInfo tileInfo, final TileInfo tileInfo2, final int value, final boolean fixedBackground, final boolean showTopIcon, final boolean showBottomIcon) {
        final String titleText = this.wrapText(title, this.smallFont);
        final String subtitleText = this.wrapText(subtitle, this.smallFont);
        final Image infoImage = this.renderInfo(distance, speed);
        // Fixed mode loads large icon 17 once, inverted at night, then swaps between the plain and
        // inverted copies whenever nightMode differs from backgroundInverted.
        if (fixedBackground) {
            if (!this.skipNextBackground && !nightMode) {
                this.backgroundImage = Icons.getLargeIcon(17);
                this.skipNextBackground = true;
            }
            else if (!this.skipNextBackground && nightMode) {
                this.backgroundImage = Icons.invertImage(Icons.getLargeIcon(17), false);
                this.skipNextBackground = true;
            }
            if (this.backgroundInverted != nightMode && nightMode) {
                this.backgroundImage = Icons.invertImage(Icons.getLargeIcon(17), false);
                this.backgroundInverted = true;
            }
            else if (this.backgroundInverted && !nightMode) {
                this.backgroundImage = Icons.getLargeIcon(17);
                this.backgroundInverted = false;
            }
        } else {
            // Tile mode reloads when nothing is cached, the tile has changed or the last call used
            // fixed mode. Each reload starts uninverted, so the night check below inverts it once.
            if (this.backgroundImage == null || this.lastBackgroundSource != tileInfo || this.skipNextBackground) {
                this.backgroundImage = Icons.getIcon(tileInfo);
                this.lastBackgroundSource = tileInfo;
                this.backgroundInverted = false;
            }
            this.skipNextBackground = false;
            if (!this.backgroundInverted && nightMode) {
                this.backgroundImage = Icons.invertImage(Icons.getIcon(tileInfo), false);
                this.backgroundInverted = true;
            }
            else if (this.backgroundInverted && !nightMode) {
                this.backgroundImage = Icons.getIcon(tileInfo);
                this.backgroundInverted = false;
            }
        }
        Image tileIcon = null;
        // The marker from tileInfo2 is drawn only over tile backgrounds, never in fixed mode.
        if (!fixedBackground && tileInfo2 != null) {
            if (nightMode) {//图标也要反色
                tileIcon = Icons.invertImage(Icons.getMarkerIcon(tileInfo2), false);
            } else {
                tileIcon = Icons.getMarkerIcon(tileInfo2);
            }
        }
        // Badges are cached while shown and dropped when hidden, so they load again the next time
        // they are shown.
        if (showTopIcon) {
            if (this.topIcon == null) {
                this.topIcon = Icons.getBadgeIcon(0);
            }
        } else {
            this.topIcon = null;
        }
        if (showBottomIcon) {
            if (this.bottomIcon == null) {
                this.bottomIcon = Icons.getBadgeIcon(1);
            }
        } else {
            this.bottomIcon = null;
        }
        this.drawScreen(titleText, subtitleText, infoImage, this.backgroundImage, tileIcon, value, label, this.topIcon, this.bottomIcon);
    }

    public abstract int getPanelWidth();

    private String wrapText(String s, Font font) {
        // The limit is 90% of the panel width less 10, e.g. 240 gives 216 - 10 = 206 pixels.
        return UnitFormatter.truncateToWidth(s, ((getPanelWidth() * 90) / 100) - 10, font);
    }

    /**
     * Large icons 18 to 21 are returned as they are by day and inverted at night, on every call
     * and with no caching.
     */
    public final Image getIconA() {
        if (nightMode) {
            return Icons.invertImage(Icons.getLargeIcon(18), true);
        }
        return Icons.getLargeIcon(18);
    }

    public final Image getIconB() {
        if (nightMode) {
            return Icons.invertImage(Icons.getLargeIcon(19), true);
        }
        return Icons.getLargeIcon(19);
    }

    public final Image getIconC() {
        if (nightMode) {
            return Icons.invertImage(Icons.getLargeIcon(20), true);
        }
        return Icons.getLargeIcon(20);
    }

    public final Image getIconD() {
        if (nightMode) {
            return Icons.invertImage(Icons.getLargeIcon(21), true);
        }
        return Icons.getLargeIcon(21);
    }

    public abstract void drawScreen(String title, String subtitle, Image infoImage, Image background, Image tileIcon,
            int value, String label, Image topMarker, Image bottomMarker);

    public abstract void toggleNightMode();
}
