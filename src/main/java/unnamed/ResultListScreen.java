package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Page shown at start while no login is stored (page 17): OK registers with the contact data
 * (page 13), the code command opens the activation form (page 15), exit closes the application.
 */
public final class ResultListScreen extends MenuScreen6 implements CommandListener {
    private Form form;
    private Command okCommand;
    private Command codeCommand;

    public ResultListScreen() {
        form = new Form(Icons.getString((short) 248));
        form.append(new StringItem(null, Icons.getString((short) 302)));
        // OK has priority 1 and the code command 2, so OK ranks first where the phone orders
        // commands.
        okCommand = new Command(Icons.getString((short) 138), Command.OK, 1);
        codeCommand = new Command(Icons.getString((short) 5), Command.SCREEN, 2);
        form.addCommand(okCommand);
        form.addCommand(codeCommand);
        // The shared exit command is matched by identity in commandAction.
        form.addCommand(Commands.exitCommand);
        form.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        return form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // OK goes through onShowHelp, which leads to registration with the contact data.
            onShowHelp();
        } else if (command == codeCommand) {
            screenManager.showPage(15, true);
        } else if (command == Commands.exitCommand) {
            screenManager.exitApp();
        }
    }
}
