package unnamed;

import javax.microedition.lcdui.Command;

public final class CommandForm2 extends ScreenBase {

   /**
    * Removes the command from the form; call updateDisplay afterwards to refresh the shown commands.
    */
   public final void removeCommand(Command command) {
      this.form.removeCommand(command);
   }

   public final void addCommand(Command command) {
      this.form.addCommand(command);
   }

   public final void updateDisplay() {
      Commands.updateCommands(this.form);
   }
}
