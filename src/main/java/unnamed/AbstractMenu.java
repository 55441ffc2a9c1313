package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class AbstractMenu extends StatusScreen2 implements CommandListener {

  public Command backCommand;
  /**
   * The field names don't match their commands: cancelCommand holds the map command and okCommand
   * holds the cancel command.
   */
  public Command cancelCommand = Commands.mapCommand;
  public Command detailCommand;
  public Command okCommand = Commands.cancelCommand;

  public AbstractMenu() {
    backCommand = Commands.closeCommand;
    detailCommand = new Command(Icons.getString((short) 218), Command.SCREEN, 1);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == detailCommand)
      showDetail();
    else if (command == cancelCommand)
      cancel();
    else if (command == okCommand)
      goBack();
    else if (command == backCommand)
      showHelp();
    else if (command == Commands.nightModeCommand || command == Commands.dayModeCommand)
      confirm();
    else if (command == Commands.exitCommand)
      reset();
  }

  /** Shows the map (page 2), as the map entry of the route page does. */
  public final void showDetail() {
    settings.lastCost = 6;
    screenManager.showPage(2, true);
  }

  /** Asks for a new route from here; offered only while rerouting is allowed. */
  public final void cancel() {
    settings.navigator.route();
  }

  /** Exit: back to the map following the route, as on the guidance panel. */
  public final void reset() {
    settings.lastCost = 2;
    screenManager.showPage(2, true);
  }

  public abstract void confirm();
}
