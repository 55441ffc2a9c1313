/*
 * Shows a full-screen message panel. drawScreen stores a title, body text, five optional images, a
 * level and a footer in fields, applies the colour theme and asks the inner canvas to repaint.
 * paint then lays these out at positions fixed as percentages of the screen size. The fields are
 * written and read under the canvas's monitor, so a paint never sees a half-updated set. Key 1
 * flips the shared night-mode flag, which changes the colours on the next drawScreen and makes
 * paint reload its four icons, and after the first paint the canvas queues itself on the display
 * to add its commands.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends StatusScreen {
    /**
     * Canvas that draws the panel; it is created with the screen and handed out by getDisplayable.
     */
    private CanvasView canvas = new CanvasView();
    private String title = "";
    private String text = "";
    private Image iconImage;
    private Image leftImage;
    private Image rightImage;
    /**
     * Row count used when paint builds the dot stack; zero is treated as one.
     */
    private int level;
    /**
     * When null, no footer is drawn.
     */
    private String footer;
    private Image topImage;
    private Image bottomImage;

    public MessageScreen() {
        // Registers this screen to receive command events from the canvas.
        this.canvas.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        // Brings the canvas's commands up to date and refreshes before the canvas is handed out
        // for display.
        Commands.updateCommands(this.canvas);
        this.refresh();
        return this.canvas;
    }

    public final void drawScreen(String title, String text, Image iconImage, Image leftImage, Image rightImage,
                                 int level, String footer, Image topImage, Image bottomImage) {
        // Locks the same monitor that paint holds, so a paint in progress sees either all nine old
        // values or all nine new ones.
        synchronized (this.canvas) {
            this.title = title;
            this.text = text;
            this.iconImage = iconImage;
            this.leftImage = leftImage;
            this.rightImage = rightImage;
            this.level = level;
            this.footer = footer;
            this.topImage = topImage;
            this.bottomImage = bottomImage;
            // The theme follows the shared nightMode flag, which toggleNightMode toggles.
            this.canvas.applyTheme(nightMode);
        }

        // The repaint is requested after the lock is released; the paint runs later and takes the
        // lock itself.
        this.canvas.repaint();
    }

    public final int getPanelWidth() {
        return this.canvas.getWidth();
    }

    public final void toggleNightMode() {
        // Flips the shared flag. Colours change only on the next drawScreen, but the next paint
        // reloads its icons because the flag no longer matches lastTheme.
        if (!nightMode) {
            nightMode = true;
        } else {
            nightMode = false;
        }

        Commands.updateCommands(this.canvas);
        this.refresh();
    }

    public static final ScreenController getOwner() {
        return screenManager;
    }

    public static final Settings getSettings() {
        return settings;
    }

    /**
     * Full-screen canvas whose layout values are computed once, in the constructor, from the size
     * reported at that moment; it also runs as a callback to add commands.
     */
    private final class CanvasView extends Canvas implements Runnable {
        private Image leftArrow;
        private Image rightArrow;
        private Image dotImage;
        private Image dotSelected;
        private final int width;
        private final int height;
        private final int marginLeft;
        private final int marginTop;
        private final int titleX;
        private final int titleY;
        private final int imageY;
        private final int imageX;
        /**
         * Theme seen at the last paint; when it differs from nightMode, all four icons are
         * reloaded.
         */
        private boolean lastTheme = false;
        private boolean callbackQueued = false;
        private final MessageScreen owner;

        public CanvasView() {
            this.owner = MessageScreen.this;
            this.width = this.getWidth();
            this.height = this.getHeight();
            // Worked example for a 240 by 320 canvas: marginLeft 13, marginTop 11, titleY 318 (so
            // the title sits at the foot), imageY 57, imageX 170. Each percentage is truncated by
            // the int cast.
            this.marginLeft = (int) ((double) this.width * 5.7D / 100.0D);
            this.marginTop = (int) ((double) this.height * 3.5D / 100.0D);
            this.titleX = this.marginLeft;
            this.titleY = (int) ((double) this.height * 99.5D / 100.0D);
            this.imageY = (int) ((double) this.height * 17.9D / 100.0D);
            this.imageX = this.width * 71 / 100;
            this.setFullScreenMode(true);
        }

        // switches between dark-on-red and black-on-white colours
        public final void applyTheme(boolean inverted) {
            if (inverted) {
                // Sets the inherited colour fields that paint uses for the background and the
                // text.
                this.owner.highlightIndex = -16777216;
                this.owner.textColor = -2949120;
            } else {
                this.owner.highlightIndex = -1;
                this.owner.textColor = -16777216;
            }
        }

        public final void paint(Graphics graphics) {
            synchronized (this) {
                graphics.setColor(this.owner.highlightIndex);
                // Clears the whole canvas to the background colour before anything is drawn.
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(this.owner.textColor);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                graphics.drawString(this.owner.title, this.titleX, this.titleY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.owner.text, this.marginLeft, this.marginTop, Graphics.TOP | Graphics.LEFT);
                // rightEdge starts at the centre. When a left image is drawn centred there, it
                // moves to that image's right edge; for example, width 240 and image width 60 give
                // 150.
                int rightEdge = this.width / 2;
                if (this.owner.leftImage != null) {
                    graphics.drawImage(this.owner.leftImage, this.width / 2, this.imageY, Graphics.TOP | Graphics.HCENTER);
                    rightEdge += this.owner.leftImage.getWidth() / 2;
                }

                if (this.owner.rightImage != null) {
                    graphics.drawImage(this.owner.rightImage, rightEdge, this.imageY + 0, Graphics.TOP | Graphics.RIGHT);
                }

                if (this.owner.footer != null) {
                    // Centred horizontally and placed to sit vertically centred within the left
                    // image's height, using the height of the bold large font just set.
                    graphics.drawString(this.owner.footer, this.width / 2,
                            this.imageY + (this.owner.leftImage.getHeight() - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                }

                // reload the icons when the theme changed since the last paint
                if (this.dotImage == null || nightMode != this.lastTheme) {
                    this.dotImage = this.owner.getIconC();
                }

                if (this.dotSelected == null || nightMode != this.lastTheme) {
                    this.dotSelected = this.owner.getIconD();
                }

                if (this.leftArrow == null || nightMode != this.lastTheme) {
                    this.leftArrow = this.owner.getIconA();
                }

                if (this.rightArrow == null || nightMode != this.lastTheme) {
                    this.rightArrow = this.owner.getIconB();
                }

                // Starts with one selected-dot row plus a gap of 2% of the height (6 for a height
                // of 320).
                int stackHeight = this.dotSelected.getHeight() + this.height * 2 / 100;
                int levelCount = this.owner.level;
                if (this.owner.level == 0) {
                    levelCount = 1;
                }

                // Together the two loops add one dot row for each index from 1 to 7, so any level
                // from 0 to 8 gives seven rows. With dot heights of 10 and a height of 320, the
                // total is 16 + 7 × 16 = 128. A level above 8 adds level − 1 rows, and a negative
                // level adds more than seven.
                for (int row = 1; row < levelCount; ++row) {
                    stackHeight += this.dotImage.getHeight() + this.height * 2 / 100;
                }

                for (int row = levelCount; row < 8; ++row) {
                    stackHeight += this.dotImage.getHeight() + this.height * 2 / 100;
                }

                Image image;
                if ((image = this.owner.iconImage) != null) {
                    // The right edge sits one dot width past imageX, and the top sits one dot
                    // height plus 15% of the height below the stack.
                    graphics.drawImage(image, this.imageX + this.dotImage.getWidth(),
                            stackHeight + this.dotImage.getHeight() + this.height * 15 / 100, Graphics.TOP | Graphics.RIGHT);
                }

                if (this.owner.topImage != null) {
                    // Anchored bottom-right at rightEdge, with its bottom aligned to the bottom of
                    // the left image.
                    graphics.drawImage(this.owner.topImage, rightEdge,
                            this.imageY - 0 + this.owner.leftImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                }

                if (this.owner.bottomImage != null) {
                    // Anchored bottom-left at the left edge of the centred left image, with its
                    // bottom aligned to that image's bottom.
                    graphics.drawImage(this.owner.bottomImage, this.width / 2 - this.owner.leftImage.getWidth() / 2,
                            this.imageY - 0 + this.owner.leftImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }

                // Recorded last, so that the reload checks above compare against the theme of the
                // previous paint.
                this.lastTheme = nightMode;
            }

            // commands are added once, after the first paint
            if (!this.callbackQueued) {
                ((ScreenManager) getOwner()).getDisplay().callSerially(this);
                this.callbackQueued = true;
            }

        }

        /**
         * Only key 1 and the pound key act; every other key is ignored.
         */
        public final void keyPressed(int keyCode) {
            if (keyCode == Canvas.KEY_NUM1) {
                MessageScreen.this.toggleNightMode();
            } else if (keyCode == Canvas.KEY_POUND) {
                MessageScreen.this.handleKey(keyCode);
            }

        }

        /**
         * Runs on the display's event thread through callSerially, adds the commands in this
         * order, and then updates them.
         */
        public final void run() {
            this.addCommand(MessageScreen.this.sendCommand);
            this.addCommand(MessageScreen.this.backCommand);
            // The reroute command is added only when the settings allow auto routing.
            if (getSettings().allowAutoRoute) {
                this.addCommand(MessageScreen.this.rerouteCommand);
            }

            this.addCommand(MessageScreen.this.helpCommand);
            this.addCommand(Commands.exitCommand);
            Commands.updateCommands(this);
        }
    }
}
