/*
 * Routes three commands for a form: the command labelled with string 132 submits, the exit command
 * leaves the screen, and okCommand, which holds the shared back command, shows info. Any other
 * command is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

@SuppressWarnings({"WeakerAccess"})
public abstract class CommandForm extends ActivationBase implements CommandListener{

    public Command backCommand = new Command(Icons.getString((short)132), Command.SCREEN, 9);
    public Command okCommand = Commands.backCommand;
    public Command exitCommand = Commands.exitCommand;

    public void commandAction(Command c, Displayable d){
        if (c == this.backCommand){
            this.submit();
            return;
        }
        if (c == this.exitCommand){
            this.exitScreen();
            return;
        }
        if (c == this.okCommand){
            this.showInfo();
        }
    }
}
