/*
 * Maps a navigation page's commands to actions: close goes back, clear route calls reset, next
 * restarts the session, simulate and stop switch between foreground and pause before refreshView,
 * and help shows help. Subclasses supply refreshView.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class MenuPage extends NavigationController implements CommandListener {
   /**
    * Simulate and stop share priority 7 as SCREEN commands; clear route uses priority 3.
    */
   public Command simulateCommand = new Command(Icons.getString((short)342), Command.SCREEN, 7);
   public Command stopSimulationCommand = new Command(Icons.getString((short)343), Command.SCREEN, 7);
   public Command clearRouteCommand;
   public Command nextCommand;
   public Command prevCommand;
   public Command closeCommand;
   public Command helpCommand;

   public MenuPage() {
      this.clearRouteCommand = new Command(Icons.getString((short)214), Command.SCREEN, 3);
      this.nextCommand = Commands.startCommand;
      this.prevCommand = Commands.helpCommand;
      this.closeCommand = Commands.exitCommand;
      this.helpCommand = Commands.helpCommand;
   }

   /**
    * prevCommand holds the same object as helpCommand, so it has no branch of its own and is
    * handled by the help branch, which is reached only after the other checks fail.
    */
   public void commandAction(Command command, Displayable displayable) {
      if(command == this.closeCommand) {
         this.goBack();
      } else if(command == this.clearRouteCommand) {
         this.reset();
      } else if(command == this.nextCommand) {
         this.restartSession();
      } else {
         // Simulate and stop each refresh the view and return early, skipping the help check.
         if(command == this.simulateCommand) {
            this.onForeground();
            this.showPage(2);
            this.refreshView();
            return;
         }

         if(command == this.stopSimulationCommand) {
            this.onPause();
            this.refreshView();
            return;
         }

         if(command == this.helpCommand) {
            super.showHelp();
         }
      }

   }

   public abstract void refreshView();
}
