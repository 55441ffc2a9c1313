/*
 * Handles the back and close commands of navigation screens. Both return to the previous screen,
 * back first queuing a LoadTask, and any other command is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class CommandScreen extends BaseNavigationScreen implements CommandListener {

    public void commandAction(Command command, Displayable d) {
	// Back schedules a LoadTask at normal priority (0) before going back.
	if (command == Commands.backCommand) {
	    LoadTask task = new LoadTask(settings, images);
	    settings.scheduler.schedule(task, (byte)0);
	    goBack();
	} else if (command == Commands.closeCommand) {
	    goBack();
	}
    }

}
