package unnamed;

/**
 * The navigation status drawn over the map by the world view's header canvas. It is active while
 * the map follows the position; made after the canvas, before the map view exists.
 */
public final class Overlay {
    private final WorldView worldView;

    public Overlay(WorldView worldView) {
        this.worldView = worldView;
    }

    /** Shows the status bar over the map while active and hides it otherwise. */
    public final void setActive(boolean active) {
        this.worldView.canvas.setStatusVisible(active);
    }
}
