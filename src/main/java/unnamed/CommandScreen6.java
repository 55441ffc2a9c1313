/*
 * Handles two commands for an input screen: back returns to the previous screen, and the submit
 * command labelled with string 132 passes the entered input to the parent's applyInput. Other
 * commands do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

@SuppressWarnings("WeakerAccess")
public abstract class CommandScreen6 extends InputCommand implements CommandListener{

    /**
     * Submit label comes from string resource 132 with priority 9.
     */
    public Command submitCommand = new Command(Icons.getString((short)132), Command.SCREEN, 9);
    public Command backCommand = Commands.backCommand;

    public final void commandAction(Command c, Displayable d){
        if (c == this.backCommand){
            this.goBack();
            return;
        }
        if (c == this.submitCommand){
            super.applyInput();
        }
    }
}
