package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class CommandScreen5 extends DetailScreen implements CommandListener
{
    public Command actionCommand;

    public CommandScreen5() { actionCommand = Commands.backCommand; }
    /**
     * Only the command held in actionCommand, the back command by default, goes back.
     * Other commands are ignored.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == actionCommand) {
            goBack();
        }
    }
}
