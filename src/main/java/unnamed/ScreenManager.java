/*
 * Concrete page controller: createPage maps page indices to page objects, and page 1 is built by a
 * background ScreenLoader at startup. It shows alerts, a busy alert and text images on the shared
 * Display. pause and wake form a wait/notify pair on this object, so showBusyAlert blocks for up
 * to 50 ms and a loader thread can end that wait once its page is stored. renderText and
 * initColors share a sampled background pixel, which is resampled whenever the theme background
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wmmg.MIDletBoot;

public final class ScreenManager extends AppScreen {

    public ScreenManager(MIDletBoot midlet) {
	super(midlet);
	// Page 1 is built asynchronously, so screens[1] may still be null when the constructor
	// returns.
	loadPage(1);
	initColors();
    }

    public final void showPage(int index, boolean recordReturn)
    {
        super.showPage(index, recordReturn);
    }

    /**
     * Pages 2 and 22 each get a new CommandForm2. Indices without a case, such as 7, 9, 16, 23, 26
     * or anything above 33, throw IllegalArgumentException.
     */
    public final BasePage createPage(int pageIndex) {
        switch (pageIndex)
        {
        default:
            throw new IllegalArgumentException();

        case 0: // '\0'
            return new MenuScreen2();

        case 4: // '\004'
            return new ScreenFactory();

        case 13: // '\r'
            return new FormScreen();

        case 21: // '\025'
            return new InputForm();

        case 18: // '\022'
            return new InfoScreen();

        case 1: // '\001'
            return new ListScreen();

        case 15: // '\017'
            return new InputScreen();

        case 2: // '\002'
        case 22: // '\026'
            return new CommandForm2();

        case 3: // '\003'
            return new MenuScreen3();

        case 5: // '\005'
            return new MenuForm();

        case 17: // '\021'
            return new ResultListScreen();

        case 6: // '\006'
            return new EntryEditorForm();

        case 8: // '\b'
            return new SearchForm();

        case 10: // '\n'
            return new RangeListScreen();

        case 24: // '\030'
            return new MenuScreen5();

        case 11: // '\013'
            return new ListScreen4();

        case 19: // '\023'
            return new ListScreen2();

        case 30: // '\036'
            return new ListScreen3();

        case 31: // '\037'
            return new ListForm2();

        case 20: // '\024'
            return new MessageScreen();

        case 29: // '\035'
            return new MessageScreen2();

        case 25: // '\031'
            return new ItemListScreen();

        case 28: // '\034'
            return new InfoScreen2();

        case 12: // '\f'
            return new EntryScreen();

        case 27: // '\033'
            return new ChoiceScreen();

        case 14: // '\016'
            return new InfoForm();

        case 33: // '!'
            return new ListMenu();

        case 32: // ' '
            return new NoticeScreen();
        }
    }

    private synchronized void pause() {
        try {
            // Waits at most 50 ms on this object's monitor; an earlier wake ends the wait, and an
            // interrupt is ignored.
            wait(50L);
        } catch (InterruptedException interruptedexception) {
        }
    }

    public final void showAlert(String title, String message, int type) {
        AlertDialog alertdialog = new AlertDialog(title, message, type, this);
        javax.microedition.lcdui.Alert alert = alertdialog.alert;
        Displayable displayable;
        // An alert already on screen is first replaced by the current page, so the new alert
        // returns to that page when dismissed rather than to the earlier alert.
        if ((displayable = display.getCurrent()) instanceof javax.microedition.lcdui.Alert) {
            displayable = screens[currentScreen].getDisplayable();
            display.setCurrent(displayable);
        }
        try {
            display.setCurrent(alert);
            return;
        } catch (Throwable throwable) {
            // A failure to show the alert is only printed; the caller is not told.
            throwable.printStackTrace();
        }
        return;
    }

    private synchronized void wake() {
        notifyAll();
    }

    private void loadPage(int pageId) {
    	// The slot is cleared first because ScreenLoader only fills empty slots; without this a
    	// reload would keep the old page.
    	screens[pageId] = null;
        // Creates the page in a background thread
        (new ScreenLoader(this, pageId, null)).start();
    }

    public final boolean retryPage(int pageId) {
        switch (pageId) {
        case 1: // '\001'
            loadPage(pageId);
            break;

        case 8: // '\b'
            // Page 8 only drops the cached page at index 10 before the inherited retry runs.
            screens[10] = null;
            break;
        }
        return super.retryPage(pageId);
    }

    private int backgroundColor;
    /**
     * Theme background as requested from the Display; renderText compares against it to detect
     * theme changes.
     */
    private int themeColor;
    private void initColors() {
        Image image;
        // Draws the theme background into a 2x2 image and reads a pixel back. getRGB gives the
        // ARGB value drawn pixels really have, alpha byte and any device colour rounding included,
        // and renderText compares against that value.
        Graphics graphics = (image = javax.microedition.lcdui.Image.createImage(2, 2)).getGraphics();
        themeColor = display.getColor(Display.COLOR_BACKGROUND);
        graphics.setColor(themeColor);
        graphics.fillRect(0, 0, 2, 2);
        int pixels[] = new int[4];
        image.getRGB(pixels, 0, 2, 0, 0, 2, 2);
        backgroundColor = pixels[0];
    }

    /**
     * Renders the title lines titleLines and body lines bodyLines into a w by h image, with an
     * optional icon at the top left. Pixels equal to the background are made fully transparent.
     * bodyLines must be non-null with at least one line.
     */
    public final Image renderText(String titleLines[], String bodyLines[], Image icon, Font bodyFont, Font titleFont, int w, int h) {
        Image rendered = Image.createImage(w, h);
        Graphics graphics = rendered.getGraphics();
        int iconWidth;
        if (icon != null)
        {
            iconWidth = icon.getWidth();
        } else
        {
            iconWidth = 0;
        }
        if (titleFont == null)
            titleFont = Font.getFont(64, 1, 0);
        int themeBackground;
        if ((themeBackground = display.getColor(Display.COLOR_BACKGROUND)) != themeColor)
            initColors();
        graphics.setColor(themeBackground);
        graphics.fillRect(0, 0, w, h);
        if (icon != null)
            graphics.drawImage(icon, 0, 0, 0);
        graphics.setColor(display.getColor(Display.COLOR_FOREGROUND));
        int y = 0;
        int x = iconWidth + 2;
        if (titleLines != null)
        {
            graphics.setFont(titleFont);
            graphics.drawString(titleLines[0], x, 0, 0);
            x = 0;
            y = 0 + titleFont.getHeight();
            for (int line = 1; line < titleLines.length; line++)
            {
                graphics.drawString(titleLines[line], 0, y, 0);
                y += titleFont.getHeight();
            }

        }
        graphics.setFont(bodyFont);
        graphics.drawString(bodyLines[0], x, y, 0);
        // The step after the first body line uses titleFont's height, and later steps use bodyFont's
        // height.
        int bodyY = y + titleFont.getHeight();
        for (int line = 1; line < bodyLines.length; line++)
        {
            graphics.drawString(bodyLines[line], 0, bodyY, 0);
            bodyY += bodyFont.getHeight();
        }

        int pixels[] = new int[w * h];
        rendered.getRGB(pixels, 0, w, 0, 0, w, h);
        // Every pixel equal to the sampled background becomes 0, including any text pixel of the
        // same value. createRGBImage with alpha processing then treats those zeros as transparent.
        for (int p = 0; p < pixels.length; p++)
            if (pixels[p] == backgroundColor)
                pixels[p] = 0;

        return Image.createRGBImage(pixels, w, h, true);
    }

    public final void showBusyAlert() {
        String s = texts.getString((short)69);
        Alert alert = new Alert(null, s, null, AlertType.CONFIRMATION);
        Gauge gauge;
        (gauge = new Gauge(null, false, -1, 2)).setLayout(0);
        try {
            alert.setIndicator(gauge);
        } catch (IllegalArgumentException e) {
            // A platform that refuses the gauge as an indicator shows the alert without it.
        }
        display.setCurrent(alert);
        pause();
    }

    public final Display getDisplay() {
        return display;
    }

    /**
     * Static entry so ScreenLoader can reach the private wake.
     */
    public static final void wake(ScreenManager manager) {
        manager.wake();
    }

}
