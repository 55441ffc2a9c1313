package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Editor screen mapping its two commands: save submits the edit, and back leaves after asking to
 * confirm unsaved changes.
 */
public abstract class CommandEditorScreen
    extends EntryEditorScreen
    implements CommandListener {
    public Command backCommand;
    public Command saveCommand;

    public CommandEditorScreen() {
        backCommand = Commands.backCommand;
        // The save command is the shared delete command; choosing it saves the edit via
        // submit.
        saveCommand = Commands.deleteCommand;
    }

    public final void commandAction(Command aCommand, Displayable aCurrentScreen) {
        if (aCommand == saveCommand) {
            submit();
        } else if (aCommand == backCommand) {
            saveOrConfirm();
        }
    }

}
