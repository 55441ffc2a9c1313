package unnamed;

import javax.microedition.lcdui.Command;

public final class CommandForm2 extends ScreenBase {

   /**
    * Removes the command from the canvas; call updateDisplay afterwards to refresh the shown commands.
    */
   public final void removeCommand(Command command) {
      this.canvas.removeCommand(command);
   }

   public final void addCommand(Command command) {
      this.canvas.addCommand(command);
   }

   public final void updateDisplay() {
      Commands.updateCommands(this.canvas);
   }
}
