/*
 * Binds the page controller to the MIDP Display and the MIDlet. It puts a page's displayable on
 * screen, exits, and hands URLs and phone numbers to the platform. It also repaints canvas
 * screens, maps page ids to title text ids and queues work on the UI thread. The constructor gets
 * the Display before commands and soft keys are set up, and starts on page 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import wmmg.MIDletBoot;

public abstract class AppScreen extends ScreenController {

    public Display display;

    private MIDletBoot midlet;

    public AppScreen(MIDletBoot midlet) {
	this.midlet = midlet;
	display = Display.getDisplay(midlet);
	Commands.initCommands(texts);
	currentScreen = 0;
	SoftKeyHandler.init();
    }

    /**
     * Any exception while fetching the page is swallowed, such as an empty slot or an index out of
     * range, and the display and pendingScreen then stay unchanged.
     */
    public final void onPageShown(int index) {
	Displayable d = null;
	try {
	    d = screens[index].getDisplayable();
	} catch (Exception ex) {
	}
	if (d != null) {
	    display.setCurrent(d);
	    pendingScreen = index;
	}
    }

    public final void exitApp() {
	// destroyApp runs the MIDlet's cleanup before notifyDestroyed tells the platform the MIDlet
	// has ended.
	midlet.destroyApp(false);
	midlet.notifyDestroyed();
    }

    public final boolean openUrl(String url) {
	try {
	    if (url.startsWith("http")) {
		midlet.platformRequest(url);
	    } else {
		StringBuffer sb = new StringBuffer();
		sb.append("http://");
		sb.append(url);
		midlet.platformRequest(sb.toString());
	    }
	    return true;
	} catch (Exception e) {
	    showAlert(texts.getString((short) 296), texts.getString((short) 297), 4);
	}
	return false;
    }

    /**
     * Places a call through platformRequest using a "tel:" URL, and returns false only if the
     * request throws.
     */
    public final boolean dial(String number) {
	try {
	    if (number.startsWith("tel:")) {
		midlet.platformRequest(number);
	    } else
		midlet.platformRequest("tel:" + number);
	} catch (Exception e) {
	    return false;
	}
	return true;
    }

    /** Repaints the current screen if it is a canvas. */
    public final void repaintCurrent() {
	Displayable d = display.getCurrent();
	if(d == null){
	    return;
	}
	if(d instanceof Canvas){
	    Canvas canvas = (Canvas)d;
	    canvas.repaint();
	}
    }

    /**
     * Returns -1 for pages that have no title. Page 2 switches between texts 481 and 480
     * depending on the active state.
     */
    public final short lookupTextId(int pageId) {
	switch (pageId) {
	case 5: // '\005'
	    return 578;
	case 22: // '\026'
	    return 481;
	case 2: // '\002'
	    // Read on every call, so the title follows the state at lookup time.
	    boolean isActive = StateScreen.isActiveState();
	    return isActive ? (short) 481 : (short) 480;
	case 12: // '\f'
	    return 477;
	case 20: // '\024'
	    return 482;
	case 28: // '\034'
	    return 483;
	case 27: // '\033'
	    return 476;
	case 8: // '\b'
	    return 475;
	case 14: // '\016'
	    return 532;
	case 3: // '\003'
	    return 478;
	case 4: // '\004'
	    return 484;
	case 0: // '\0'
	    return 474;
	case 1: // '\001'
	    return 479;
	case 33:
	    return 652;
	}
	return -1;
    }

    public final void runLater(Runnable runnable) {
	// Returns at once; the runnable runs later on the UI event thread, after pending repaints are
	// served.
	display.callSerially(runnable);
    }
}
