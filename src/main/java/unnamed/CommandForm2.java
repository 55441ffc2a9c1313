package unnamed;

import javax.microedition.lcdui.Command;

public final class CommandForm2 extends ScreenBase {

   /**
    * Removes the command from the form; call showScreen afterwards to refresh the shown commands.
    */
   public final void detachCommand(Command command) {
      this.form.removeCommand(command);
   }

   public final void attachCommand(Command command) {
      this.form.addCommand(command);
   }

   public final void showScreen() {
      ScreenHelper.updateCommands(this.form);
   }
}
