/*
 * Base form page that creates its select command and binds save, back, exit and help to shared
 * commands. Save runs runSearch, back goBack, select pickCategory and exit exit. Help has no
 * branch, so commandAction ignores it like any other command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class SaveScreen extends FormPage implements CommandListener {

	public Command selectCommand;

	public Command saveCommand = Commands.saveCommand;

	public Command backCommand = Commands.backCommand;

	public Command exitCommand;

	public Command helpCommand;

	public SaveScreen() {
		selectCommand = new Command(Icons.getString((short) 15), Command.SCREEN, 2);
		exitCommand = Commands.exitCommand;
		helpCommand = Commands.helpCommand;
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == saveCommand) {
			runSearch();
		} else if (command == backCommand) {
			goBack();
		} else if (command == selectCommand) {
			pickCategory();
		} else if (command == exitCommand) {
			exit();
		}
	}
}
