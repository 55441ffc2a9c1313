package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class CommandFormScreen extends NavigationScreen implements CommandListener {
    public Command secondaryCommand;
    public Command exitCommand;
    public Command okCommand;
    public Command cancelCommand;

    public CommandFormScreen() {
        // The cancel slot holds the shared delete command, so pressing it saves the route.
        cancelCommand = Commands.deleteCommand;
        okCommand = Commands.backCommand;
        exitCommand = Commands.exitCommand;
        secondaryCommand = new Command(Icons.getString((short) 138), Command.SCREEN, 1);
    }
    
    /**
     * Commands are matched by identity against the instances set up in the constructor; any other
     * command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            stopAndExit();
        } else if (command == secondaryCommand) {
             showOptions();
        } else if (command == cancelCommand) {
             savePosition();
        } else if (command == okCommand) {
             showMenu();
        }
    }
}
