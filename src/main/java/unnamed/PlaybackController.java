package unnamed;

/**
 * The route playback of the map page. Playing shows the tilted drive view, which follows the
 * position; paused, the map is flat. It also shows the navigation status over the map while
 * active. Made by the world view after its header canvas, before the map view exists, so only
 * setActive may run before init has finished.
 */
public final class PlaybackController {
    private final WorldView worldView;
    /** The route being played, or null when the map page shows no route. */
    private Route source;
    private boolean playing;

    public PlaybackController(WorldView worldView) {
        this.worldView = worldView;
    }

    /** Shows the status bar over the map while active and hides it otherwise. */
    public final void setActive(boolean active) {
        // Uses only the header canvas, never activeView, which is why this is the one call allowed
        // before the map view exists.
        this.worldView.canvas.setStatusVisible(active);
    }

    /** Sets the unit system (Settings.localeIndex: 0 metric, 1 yards, 2 feet) of the scale bar. */
    public final void setUnitSystem(int unitSystem) {
        // Reaches through activeView, so this must not run before init has finished.
        this.worldView.activeView.renderer.unitSystem = unitSystem;
    }

    public final void setSource(Route route) {
        this.source = route;
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    /** Switches to the tilted drive view. */
    public final void start() {
        // The flag is set before the view switches, so isPlaying is already true while the drive
        // view is entered.
        this.playing = true;
        this.worldView.activeView.enterTiltedView();
    }

    /** Returns to the flat map. */
    public final void stop() {
        this.playing = false;
        this.worldView.activeView.exitTiltedView();
    }

    /** Stops playing and shows the route from its start, ready to play. */
    public final void prepare() {
        // Stopping first returns to the flat map before the camera is moved.
        this.stop();
        if (this.source != null) {
            // With tracking off, the map stays at the route's start instead of following the
            // position.
            this.worldView.setTracking(false);
            this.worldView.activeView.moveTo(this.source.getLatitude(), this.source.getLongitude());
        }
    }

    /** In the drive view, brings the camera closer, as the zoom-in key does there. */
    public final void moveCameraCloser() {
        this.worldView.activeView.view.setNarrowRange();
        // Marks the view dirty so the new range is drawn on the next repaint.
        this.worldView.activeView.view.markDirty();
    }

    /** In the drive view, moves the camera further out, as the zoom-out key does there. */
    public final void moveCameraFurther() {
        this.worldView.activeView.view.setWideRange();
        this.worldView.activeView.view.markDirty();
    }

    /** Starts an animated zoom step in or out on the flat map. */
    public final void zoom(boolean in) {
        this.worldView.activeView.requestZoom(in);
    }
}
