package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * The static fields are shared by every page and stay null until init runs.
 */
public abstract class BasePage {

    public static Settings settings;
    public static WorkScheduler scheduler;
    public static IconLoader Icons;
    public static UserDataStore images;
    public static ScreenController screenManager;
    public int pageId;
    public static boolean nightMode = false;

    public BasePage() {
    }

    public static final void init(Settings settings_, IconLoader strings_, UserDataStore images_, ScreenController controller) {
        settings = settings_;
        // scheduler comes from settings.scheduler, so settings must be set up before init.
        scheduler = settings.scheduler;
        Icons = strings_;
        images = images_;
        screenManager = controller;
    }

    public abstract boolean canGoBack();

    public boolean handleInput(int i) {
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

    public void onRestore(int i) {
        pageId = i;
    }

    public void goBack() {
        // Returns to the page that opened this one (pageId); showHelp instead opens page 29.
        screenManager.showPage(pageId, false);
    }

    public void showHelp() {
        screenManager.showPage(29, true);
    }
}
