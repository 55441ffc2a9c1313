/*
 * Maps the soft keys of a ListForm page to its actions: select runs performAction, info runs
 * showDetails, exit runs goBack, options runs prepareOptions and delete runs removeEntry. Commands
 * are compared by identity, and any other command is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Routes each soft key to a ListForm action; deleteCommand removes the entry.
 */
public abstract class CommandMenu extends ListForm implements CommandListener {

  /**
   * These fields copy the shared Commands instances, so Commands.initCommands must run before
   * construction or they are null.
   */
  public Command selectCommand = Commands.backCommand;
  public Command exitCommand = Commands.quitCommand;
  public Command infoCommand = new Command(Icons.getString((short) 392), Command.ITEM, 1);
  public Command optionsCommand;
  public Command deleteCommand = new Command(Icons.getString((short) 124), Command.ITEM, 2);

  public CommandMenu() {
    super();
    optionsCommand = new Command(Icons.getString((short) 261), Command.OK, 4);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == selectCommand)
      performAction();
    else if (command == infoCommand)
      showDetails();
    else if (command == exitCommand)
      goBack();
    else if (command == optionsCommand)
      prepareOptions();
    else if (command == deleteCommand)
      removeEntry();
  }
}
