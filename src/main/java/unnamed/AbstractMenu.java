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
    detailCommand = new Command(Icons.getString((short) 218), 1, 1);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == detailCommand)
      showDetail();
    else if (command == cancelCommand)
      cancel();
    else if (command == okCommand)
      exit();
    else if (command == backCommand)
      back();
    else if (command == Commands.disableGpsCommand || command == Commands.enableGpsCommand)
      confirm();
    else if (command == Commands.resetCommand)
      reset();
  }

  public abstract void confirm();
}
