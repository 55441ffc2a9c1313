/*
 * Base for list screens whose rows pair text with an image that the shared world view looks up by
 * key. It maps the Back and Help commands to paging and navigation actions.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class FormBase extends RowListScreen implements CommandListener {

    public Command backCommand;
    public Command helpCommand;

    public FormBase() {
        backCommand = Commands.backCommand;
        helpCommand = Commands.helpCommand;
    }

    /**
     * Help runs onSelect. Back returns to the first page, sets jumped and goes back.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == helpCommand) {
            onSelect();
        } else if (command == backCommand) {
            // Back first resets paging to offset 0 so the list opens on its first page next time.
            pageOffset = 0;
            jumped = true;
            goBack();
        }
    }

    /**
     * The second argument is only a key for settings.worldView.getImage. The first is the row
     * text.
     */
    public final void drawRow(String s, String s1) {
        addItem(s, settings.worldView.getImage(s1));
    }

    public abstract void addItem(String text, Image image);
}
