package unnamed;

/**
 * Base for the map page: it works on the shared map view and keeps one zoom for each playback
 * state. The page registers for refreshes while it is shown.
 */
public abstract class StateScreen extends SoftKeyHandler implements Refreshable {

    public WorldView currentView;
    /** Zoom used while the route plays. */
    public float playingZoom;
    /** Zoom used while paused or idle. */
    public float pausedZoom;

    public StateScreen() {
        // The shared view itself, not a copy, so pans and zooms made here show on every page that
        // uses it.
        currentView = settings.worldView;
    }

    /** The map is active while a route is in use; page 2 then takes the titles of page 22. */
    public static final boolean isActiveState() {
        return settings.currentState != null;
    }

    /** Opens the guidance panel. */
    public final void handleResume() {
        // Page 20 is the guidance panel.
        screenManager.showPage(20, true);
    }
}
