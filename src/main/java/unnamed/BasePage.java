package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * The static fields are shared by every page and stay null until init runs.
 */
public abstract class BasePage {

    public static Settings screens;
    public static WorkScheduler scheduler;
    public static IconLoader strings;
    public static UserDataStore images;
    public static ScreenController navigator;
    public int pageId;
    public static boolean ready = false;

    public BasePage() {
    }

    public static final void init(Settings settings, IconLoader strings_, UserDataStore images_, ScreenController controller) {
        screens = settings;
        // scheduler comes from settings.recordStore, so settings must be set up before init.
        scheduler = screens.recordStore;
        strings = strings_;
        images = images_;
        navigator = controller;
    }

    public abstract boolean canGoBack();

    public boolean acceptsKey(int i) {
        return true;
    }

    public boolean onEnter() {
        return true;
    }

    public void update() {
    }

    public Displayable getDisplayable() {
        return null;
    }

    public void setPageId(int i) {
        pageId = i;
    }

    public void showCurrent() {
        // Shows this page again by its pageId; showHelp instead opens page 29.
        navigator.showPage(pageId, false);
    }

    public void showHelp() {
        navigator.showPage(29, true);
    }
}
