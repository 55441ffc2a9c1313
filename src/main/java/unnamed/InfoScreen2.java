/*
 * Shows seven trip figures as rows of bold labels and plain values under a filled title band on a
 * full-screen canvas, in day or night colours. The figure texts are inherited fields that are only
 * read here, at each paint. Showing the screen goes through getDisplayable, which re-applies the
 * theme, runs the inherited refresh and asks for a repaint. The first paint queues the canvas on
 * the display's event thread, and its run method then attaches the commands. The inherited
 * nightMode flag is shared by the screen and the canvas, and is flipped either by toggleNightMode
 * or by key 1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Trip statistics (page 28) drawn on a full-screen canvas. The static accessors let the inner
 * canvas reach inherited fields, and every get*Strings returns the same resources object.
 */
public final class InfoScreen2 extends AbstractMenu {
    /**
     * Created once in the constructor and reused on every show, so commands and the scheduled flag
     * persist across shows.
     */
    private InfoScreen2.InfoCanvas canvas;

    public InfoScreen2() {
        canvas = new InfoScreen2.InfoCanvas();
        canvas.setTitle(Icons.getString((short)473));
        // The screen itself receives the canvas's commands.
        canvas.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        // The theme and the inherited refresh run before the canvas is handed out, so a night mode
        // flipped while the screen was hidden takes effect on the next show.
        refreshScreen();
        return canvas;
    }

    /**
     * Flips nightMode and updates the commands. The theme is re-applied, but nothing is repainted
     * here.
     */
    public final void toggleNightMode() {
        nightMode = !nightMode;
        Commands.updateCommands(canvas);
        canvas.applyTheme();
    }

    public final void refreshScreen() {
        // Colours are set before the repaint request, so the queued paint already uses the current
        // mode.
        canvas.applyTheme();
        super.refreshOnShow();
        canvas.repaint();
    }

    public static final ScreenController getApp() {
        return screenManager;
    }

    public static final IconLoader getTitleStrings() {
        return Icons;
    }

    public static final String getRemainingDistanceText(InfoScreen2 screen) {
        return screen.remainingDistanceText;
    }

    public static final IconLoader getHintStrings() {
        return Icons;
    }

    public static final String getDurationText(InfoScreen2 screen) {
        return screen.durationText;
    }

    public static final IconLoader getNoticeStrings() {
        return Icons;
    }

    public static final String getEndTimeText(InfoScreen2 screen) {
        return screen.endTimeText;
    }

    public static final IconLoader getValueStrings() {
        return Icons;
    }

    public static final String getSpeedText(InfoScreen2 screen) {
        return screen.speedText;
    }

    public static final IconLoader getErrorStrings() {
        return Icons;
    }

    public static final String getCurrentSpeedText(InfoScreen2 screen) {
        return screen.currentSpeedText;
    }

    public static final IconLoader getPromptStrings() {
        return Icons;
    }

    public static final String getDistanceText(InfoScreen2 screen) {
        return screen.distanceText;
    }

    public static final IconLoader getStatusStrings() {
        return Icons;
    }

    public static final String getTotalTimeText(InfoScreen2 screen) {
        return screen.totalTimeText;
    }

    public static final IconLoader getCaptionStrings() {
        return Icons;
    }

    public static final InfoScreen2.InfoCanvas getCanvas(InfoScreen2 screen) {
        return screen.canvas;
    }

    public static final boolean dispatchKey(InfoScreen2 screen, int key) {
        return screen.handleKey(key);
    }

    public static final Command getMapCommand(InfoScreen2 screen) {
        return screen.mapCommand;
    }

    public static final Settings getConfig() {
        return settings;
    }

    public static final Command getRerouteCommand(InfoScreen2 screen) {
        return screen.rerouteCommand;
    }

    public static final Command getHelpCommand(InfoScreen2 screen) {
        return screen.helpCommand;
    }

    public static final Command getBackCommand(InfoScreen2 screen) {
        return screen.backCommand;
    }

    /**
     * Draws the rows and the header. It also runs once as a Runnable, on the event thread, to
     * attach its commands.
     */
    private final class InfoCanvas extends Canvas implements Runnable {
        private int textColor;
        private int backgroundColor;
        /**
         * The header colours are always the body colours swapped: dark text sits in a light band
         * and the reverse.
         */
        private int headerColor;
        private int headerTextColor;
        private final Font boldFont;
        private final Font plainFont;
        private int width;
        private int height;
        /**
         * Y of the next row. Each paint resets it to 20 and drawValue advances it.
         */
        private int rowY;
        /**
         * Only paint sets this to true, and nothing resets it, so run is queued at most once for
         * this canvas.
         */
        private boolean scheduled;
        private final InfoScreen2 owner;

        public InfoCanvas() {
            owner = InfoScreen2.this;

            // Black text on white by default
            textColor = 0;
            // setColor ignores the top byte of the value, so this is plain white.
            backgroundColor = 0xFFFFFFFF; // White
            headerColor = textColor;
            headerTextColor = backgroundColor;

            boldFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            plainFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

            // Temporary values
            width = 0;
            height = 0;
            rowY = 0;

            scheduled = false;

            // The drawing uses this fixed size, not the size the canvas reports.
            width = 240; 
            height = 320;

            setFullScreenMode(true);
        }

        public final void paint(Graphics g) {
            // Rows start just below the 20-pixel header band that drawHeader fills.
            rowY = 20;

            g.setColor(backgroundColor);
            g.fillRect(0, 20, width, height);
            g.setColor(textColor);

            drawLabels(g);
            drawHeader(g);

            // Without the flag, every repaint would queue run again and add the same commands once
            // more.
            if (!scheduled) {
                // Schedule run() once on the display's event thread
                ScreenManager app = (ScreenManager) InfoScreen2.getApp();
                Display disp = app.getDisplay();
                disp.callSerially(this);
                scheduled = true;
            }
        }

        // Displays the key names and their values
        private void drawLabels(Graphics g) {
            // Each pair makes one row: the label is drawn at rowY, then drawValue draws the value
            // at the same y and moves rowY down.
            drawLabel(g,
                InfoScreen2.getTitleStrings().getString((short)468) + ":");
            drawValue(g, InfoScreen2.getRemainingDistanceText(owner));

            drawLabel(g,
                InfoScreen2.getHintStrings().getString((short)469) + ":");
            drawValue(g, InfoScreen2.getDurationText(owner));

            drawLabel(g,
                InfoScreen2.getNoticeStrings().getString((short)470) + ":");
            drawValue(g, InfoScreen2.getEndTimeText(owner));

            drawLabel(g,
                InfoScreen2.getValueStrings().getString((short)495) + ":");
            drawValue(g, InfoScreen2.getSpeedText(owner));

            drawLabel(g,
                InfoScreen2.getErrorStrings().getString((short)496) + ":");
            drawValue(g, InfoScreen2.getCurrentSpeedText(owner));

            drawLabel(g,
                InfoScreen2.getPromptStrings().getString((short)466) + ":");
            drawValue(g, InfoScreen2.getDistanceText(owner));

            drawLabel(g,
                InfoScreen2.getStatusStrings().getString((short)467) + ":");
            drawValue(g, InfoScreen2.getTotalTimeText(owner));
        }

        // Display at the very top of the screen
        private void drawHeader(Graphics g) {
            // Draw the header border
            g.setColor(headerColor);
            g.fillRect(0, 0, width, 20);

            // Position of the text within the header
            int cx = width / 2;
            // With a 16-pixel bold font, cy is 18. With the BOTTOM anchor the text spans y 2 to
            // 18, centred on the band's middle at y 10.
            int cy = 10 + boldFont.getHeight() / 2;
                
            g.setColor(headerTextColor);
            g.setFont(boldFont);
            g.drawString(InfoScreen2.getCaptionStrings().getString((short)473),
                cx, cy, Graphics.BOTTOM | Graphics.HCENTER);
        }

        private void drawLabel(Graphics g, String label) {
            g.setFont(boldFont);
            g.drawString(label, 3, rowY, Graphics.TOP | Graphics.LEFT);
        }

        private void drawValue(Graphics g, String value) {
            g.setFont(plainFont);
            // The values share one column. For the width of 240 it starts at x 147 (3 + 120 + 24).
            g.drawString(value, 3 + width / 2 + 24, rowY, Graphics.TOP | Graphics.LEFT);
            // The step uses the bold font's height even though the value is plain. With a 16-pixel
            // font, rows fall at y 20, 38, 56 and so on.
            rowY += boldFont.getHeight() + 2;
        }

        // Colors to be used for text
        public final void applyTheme() {
            // nightMode picks red on black, otherwise black on white. The header
            // always uses the body colours swapped.
            if (nightMode) {
                // Red text on black in night mode.
                textColor = 0xFFFF0000; // Red
                backgroundColor = 0x000000; // Black
                headerTextColor = backgroundColor;
                headerColor = textColor;
            }
            else {
                textColor = 0x000000; // Black
                backgroundColor = 0xFFFFFFFF; // White
                headerTextColor = backgroundColor;
                headerColor = textColor;
            }
        }

        public final void keyPressed(int keyCode) {
            // Only '#' and '1' are handled. '#' goes to the screen's handleKey, and all other keys
            // are ignored.
            if (keyCode == Canvas.KEY_POUND) {
                InfoScreen2.dispatchKey(owner, keyCode);
            }
            else if (keyCode == Canvas.KEY_NUM1) {
                // Invert the screen colors
                nightMode = !nightMode;
                // Same steps as toggleNightMode, plus a repaint, since the canvas is visible while
                // keys arrive.
                Commands.updateCommands(InfoScreen2.getCanvas(owner));
                applyTheme();
                repaint();
            }
        }

        public final void run() {
            // Runs on the event thread through callSerially. The map command is always added
            // first.
            InfoScreen2.getCanvas(owner).addCommand(InfoScreen2.getMapCommand(owner));
            // Reroute is added only when auto routing is allowed. The command order here is the
            // order they are added.
            if (InfoScreen2.getConfig().allowAutoRoute) {
                InfoScreen2.getCanvas(owner).addCommand(InfoScreen2.getRerouteCommand(owner));
            }
            InfoScreen2.getCanvas(owner).addCommand(InfoScreen2.getHelpCommand(owner));
            InfoScreen2.getCanvas(owner).addCommand(InfoScreen2.getBackCommand(owner));
            InfoScreen2.getCanvas(owner).addCommand(Commands.exitCommand);
            // Called after all commands are in place, so it sees the full set.
            Commands.updateCommands(InfoScreen2.getCanvas(owner));
        }
    }
}
