package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class AbstractMenu extends StatusScreen2 implements CommandListener {

  public Command helpCommand;
  public Command rerouteCommand = Commands.mapCommand;
  public Command mapCommand;
  public Command backCommand = Commands.cancelCommand;

  public AbstractMenu() {
    helpCommand = Commands.closeCommand;
    mapCommand = new Command(Icons.getString((short) 218), Command.SCREEN, 1);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == mapCommand)
      showMap();
    else if (command == rerouteCommand)
      reroute();
    else if (command == backCommand)
      goBack();
    else if (command == helpCommand)
      showHelp();
    else if (command == Commands.nightModeCommand || command == Commands.dayModeCommand)
      toggleNightMode();
    else if (command == Commands.exitCommand)
      showRouteOnMap();
  }

  /** Shows the map (page 2), as the map entry of the route page does. */
  public final void showMap() {
    settings.lastCost = 6;
    screenManager.showPage(2, true);
  }

  /** Asks for a new route from here; offered only while rerouting is allowed. */
  public final void reroute() {
    settings.navigator.route();
  }

  /** Exit: back to the map following the route, as on the guidance panel. */
  public final void showRouteOnMap() {
    settings.lastCost = 2;
    screenManager.showPage(2, true);
  }

  public abstract void toggleNightMode();
}
