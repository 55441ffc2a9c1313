/*
 * Screen base that routes its three shared commands to actions, using identity comparison: back
 * goes back, ok selects the item and menu shows details. addListItem loads each row image through
 * the world view and hands it to the subclass's drawRow.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class CommandScreenBase extends ScreenBase2 implements CommandListener {
    public Command okCommand;
    public Command backCommand;
    public Command menuCommand;

    public CommandScreenBase() {
        // The ok slot holds the shared help command, and the menu slot holds the search command.
        okCommand = Commands.helpCommand;
        backCommand = Commands.cancelCommand;
        menuCommand = Commands.searchCommand;
    }

    public final void addListItem(String label, String path) {
        drawRow(label, settings.worldView.loadImage(path));
    }

    public abstract void drawRow(String label, Image image);

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            goBack();
            return;
        }
        if (command == okCommand) {
            onSelectItem();
            return;
        }
        if (command == menuCommand) {
            showDetails();
        }
    }
}
