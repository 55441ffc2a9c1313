/*
 * Canvas that shows a walker animation, the bar image and a place icon for the player's status
 * level. Showing the canvas starts the walker animation and the world updater, and hiding it stops
 * both. Each frame advances the walker in paintBackground before drawing it in paintContent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HeaderOverlay extends BaseCanvas {
    public Walker walker;

    public HeaderOverlay(PlayerState player, IconLoader resources, Walker walker) {
        this.player = player;
        this.resources = resources;
        this.walker = walker;
        // Places the walker one font row above the bottom edge.
        this.walker.setPosition(0, height - fontHeight);
    }

    public final void showNotify() {
        walker.animating = true;
        worldView.updater.setRunning(true);
        // Clears the whole screen to white each time the canvas is shown.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
    }

    public final void hideNotify() {
        walker.animating = false;
        worldView.updater.setRunning(false);
    }

    public final void paintBackground(Graphics graphics) {
        walker.advanceFrame();
    }

    public final void paintContent(Graphics graphics) {
        walker.paint(graphics);
        // Unlike the base title text, this bar image is drawn only while the world view is not
        // paused.
        if (statusVisible && player.dirty && !worldView.isPaused()
                && Settings.getInstance().currentState != null) {
            if (nightMode) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
            } else {
                graphics.drawImage(barImage, 0, 0, 0);
            }
        }
        if (dirty) {
            int index = player.statusLevel;
            // Fetches the place icon again only when the status level changes.
            if (cachedIndex != index) {
                cachedImage = resources.getPlaceIcon(index);
                cachedIndex = index;
            }
            graphics.drawImage(cachedImage, 0, 0, 20);
        }
    }
}
