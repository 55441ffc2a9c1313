/*
 * Dispatches the commands of an abstract action page: the action command calls the subclass's
 * performAction, exit calls goBack, and the menu command, which holds the shared help command,
 * calls showHelp. actionCommand is not assigned here, so a subclass has to set it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class ActionPage extends CommandScreen2 implements CommandListener {
   public Command actionCommand;
   public Command exitCommand;
   public Command menuCommand;

   public ActionPage() {
      this.exitCommand = Commands.exitCommand;
      this.menuCommand = Commands.helpCommand;
   }

   public abstract void performAction();

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.actionCommand) {
         this.performAction();
      } else if(this.exitCommand == command) {
         this.goBack();
      } else if(this.menuCommand == command) {
         this.showHelp();
      }

   }
}
