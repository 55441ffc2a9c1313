package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Editor screen mapping its two commands: the back command submits and OK saves or confirms.
 */
public abstract class CommandEditorScreen
    extends EntryEditorScreen
    implements CommandListener {
    public Command okCommand;
    public Command backCommand;

    public CommandEditorScreen() {
        okCommand = Commands.backCommand;
        // The back command is the shared delete command; choosing it saves the edit via
        // submit.
        backCommand = Commands.deleteCommand;
    }

    public final void commandAction(Command aCommand, Displayable aCurrentScreen) {
        if (aCommand == backCommand) {
            submit();
        } else if (aCommand == okCommand) {
            saveOrConfirm();
        }
    }

}
