/*
 * Base navigation screen that wires up four commands: three are shared instances taken from
 * Commands, and the options command is created here. commandAction maps exit to stopAndExit,
 * options to showOptions, save to savePosition and send to showMenu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class CommandFormScreen extends NavigationScreen implements CommandListener {
    public Command optionsCommand;
    public Command exitCommand;
    public Command sendCommand;
    public Command saveCommand;

    public CommandFormScreen() {
        // The save slot holds the shared delete command, so pressing it saves the route.
        saveCommand = Commands.deleteCommand;
        // The send slot holds the shared back command, so pressing back opens showMenu instead of
        // leaving.
        sendCommand = Commands.backCommand;
        exitCommand = Commands.exitCommand;
        optionsCommand = new Command(Icons.getString((short) 138), Command.SCREEN, 1);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            stopAndExit();
        } else if (command == optionsCommand) {
             showOptions();
        } else if (command == saveCommand) {
             savePosition();
        } else if (command == sendCommand) {
             showMenu();
        }
    }
}
