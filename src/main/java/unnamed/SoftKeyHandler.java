package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Base for the pages drawn on a canvas or refreshed while shown. init starts the one updater that
 * refreshes the page registered with it (updater.requestUpdate(page), or null when it leaves).
 */
public abstract class SoftKeyHandler extends BasePage {

    /** The route session the guidance pages read. */
    public static RaceState session;
    public static NavUpdaterThread updater;
    public int keyMode;

    /**
     * Starts a new updater thread on every call, so it is meant to run once. The session is read
     * from settings at this moment.
     */
    public static final void init() {
        session = settings.routeSession;
        updater = new NavUpdaterThread();
        updater.start();
    }

    /**
     * A key on the canvas comes here before the canvas uses it; true means it is used up. Pages
     * that react to keys override this.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /** '#' on a full-screen page returns to the page that opened it. */
    public boolean handleKey(int keyCode) {
        // Any other key is left unused, so the canvas still handles it.
        if (keyCode == Canvas.KEY_POUND) {
            goBack();
            return true;
        }
        return false;
    }

    /** Opens the page that sends the current position or route. */
    public void showMenu() {
        // Page 24 is the send page. The second argument is passed as true, as the other page
        // openings here do.
        screenManager.showPage(24, true);
    }
}
