/*
 * Base for screens with an OK and a back command: commandAction compares the pressed command by
 * reference, calling the subclass's onConfirm for OK and exiting the application for back, and
 * ignores any other command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class CommandScreen8 extends BasePage implements CommandListener {
    public Command okCommand = new Command(Icons.getString((short) 138), Command.OK, 1);
    public Command backCommand = new Command(Icons.getString((short) 127), Command.CANCEL, 2);

    @Override
    public final void commandAction(Command c, Displayable s) {
        if (c == this.okCommand) {
            onConfirm();
        } else if (c == this.backCommand) {
            // Back closes the application.
            screenManager.exitApp();
        }
    }

    public abstract void onConfirm();
}
