package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * Work page (13): runs the request that settings.menuIndex names on its own thread, shows a busy
 * form meanwhile and then moves on to the page that shows the result. The page shown next inherits
 * this page's back target.
 */
public final class FormScreen extends BasePage implements CommandListener, ResultCallback {

    private Form form;
    private String title;
    private Item body;
    private Command command;
    private AsyncTask task;

    public FormScreen() {
        title = Icons.getString((short) 69);
        body = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        command = Commands.cancelCommand;
        form = new Form(title);
        form.addCommand(command);
        form.setCommandListener(this);
    }

    public final boolean onEnter() {
        // Clears the form first so that repeated entries do not append body more than once.
        form.deleteAll();
        form.setTitle(title);
        form.append(body);
        task = new AsyncTask(this);
        new Thread(task).start();
        return true;
    }

    public final Displayable getDisplayable() {
        return form;
    }

    /** A new page is built for every request. */
    public final boolean canGoBack() {
        return true;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == command) {
            task.cancel();
            goBack();
        }
    }

    /** The only alert this page raises is a failure; once it is answered the page is left. */
    public final boolean handleInput(int key) {
        goBack();
        return false;
    }

    public final void onResult(int code) {
        // 0x80000 with no status is a success, and 0x90001 reports a completed login.
        if (code != 0 && code != 0x80000 && code != 0x90001) {
            screenManager.showError(Icons.getString((short) 74), ServerConnector.formatIdPair(code));
            return;
        }
        switch (settings.menuIndex) {
        case 0:
            // A new search first lists the categories it found.
            screenManager.showPage(27, true);
            break;
        case 1:
            screenManager.showPage(12, true);
            break;
        case 9:
            screenManager.showPage(14, true);
            break;
        case 19:
            screenManager.showPage(6, true);
            break;
        case 21:
        case 22:
            screenManager.showPage(0, false);
            settings.sendSettings(false);
            break;
        default:
            goBack();
            break;
        }
    }

    public final void onError(Exception e) {
        screenManager.showError(Icons.getString((short) 74), e.toString());
    }
}
