package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class NoticeScreen extends CommandScreen8 {
    private Form form;

    /**
     * Built once here, so getDisplayable always returns this same form with fixed content.
     */
    public NoticeScreen() {
        this.form = new Form(Icons.getString((short)258));
        this.form.append(new StringItem(null, Icons.getString((short)510)));
        this.form.addCommand(okCommand);
        this.form.addCommand(backCommand);
        this.form.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        return this.form;
    }

    /** Accepting the notice goes on with the start as without it. */
    public final void onConfirm() {
        screenManager.retryConnect();
    }

    public final boolean canGoBack() {
        return true;
    }
}
