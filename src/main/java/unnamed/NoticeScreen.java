package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class NoticeScreen extends CommandScreen8 {
    private Form form;

    /**
     * Built once here, so getScreen always returns this same form with fixed content.
     */
    public NoticeScreen() {
        this.form = new Form(NoticeScreen.resources.getString((short)258));
        this.form.append(new StringItem(null, CommandScreen8.resources.getString((short)510)));
        this.form.addCommand(okCommand);
        this.form.addCommand(backCommand);
        this.form.setCommandListener(this);
    }

    public final Displayable getScreen() {
        return this.form;
    }
}
