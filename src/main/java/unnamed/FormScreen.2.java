package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form screen that rebuilds its contents from the inherited title and body on each refresh.
 */
public final class FormScreen extends FormBase {

    private Form form;

    public FormScreen() {
        form = new Form(title);
        form.addCommand(command);
        form.setCommandListener(this);
    }

    @Override
    public final boolean refresh() {
        // Clears the form first so that repeated refreshes do not append body more than once.
        form.deleteAll();
        form.setTitle(title);
        form.append(body);
        return true;
    }

    @Override
    public final Displayable getDisplayable() {
        return form;
    }

    @Override
    public final boolean allowsBack() {
        return true;
    }
}
