/*
 * Holds the application's shared Command objects as static fields, so screens can recognise an
 * incoming command by identity. initCommands must run before any screen reads these fields, which
 * stay null until then. Each label is looked up by number in the IconLoader string table.
 * updateCommands keeps exactly one of the day and night theme commands on a Displayable, chosen by
 * BasePage.nightMode.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class Commands {

  public static Command exitCommand;
  public static Command cancelCommand;
  public static Command helpCommand;

  public static Command deleteCommand;
  public static Command saveCommand;
  public static Command backCommand;

  public static Command selectCommand;
  public static Command mapCommand;
  public static Command editCommand;
  public static Command showCommand;

  public static Command upCommand;
  public static Command downCommand;

  public static Command aboutCommand;
  public static Command repeatCommand;
  public static Command resetCommand;

  public static Command startCommand;

  public static Command closeCommand;
  public static Command quitCommand;
  public static Command routeCommand;
  public static Command clearCommand;
  public static Command settingsCommand;

  public static Command searchCommand;
  public static Command nightModeCommand;
  public static Command dayModeCommand;


  static {
    new Command(" ", Command.SCREEN, 9);
  }


  public static final void initCommands(IconLoader iconLoader) {
    // Within one command type a lower priority number is more prominent on the device. The SCREEN
    // commands therefore run from 0 to 11, and close, cancel, exit and quit take 98 and 99 so they
    // come last.
    saveCommand = new Command(iconLoader.getString((short) 32), Command.OK, 0);
    backCommand = new Command(iconLoader.getString((short) 128), Command.OK, 0);
    helpCommand = new Command(iconLoader.getString((short) 131), Command.OK, 0);

    deleteCommand = new Command(iconLoader.getString((short) 129), Command.OK, 0);

    selectCommand = new Command(iconLoader.getString((short) 222), Command.SCREEN, 0);
    editCommand = new Command(iconLoader.getString((short) 133), Command.SCREEN, 1);
    showCommand = new Command(iconLoader.getString((short) 134), Command.SCREEN, 2);
    mapCommand = new Command(iconLoader.getString((short) 252), Command.SCREEN, 3);
    clearCommand = new Command(iconLoader.getString((short) 135), Command.SCREEN, 4);
    repeatCommand = new Command(iconLoader.getString((short) 137), Command.SCREEN, 5);


    startCommand = new Command(iconLoader.getString((short) 47), Command.SCREEN, 6);
    // Both theme commands share priority 7, and updateCommands shows only one of them at a time.
    dayModeCommand = new Command(iconLoader.getString((short) 464), Command.SCREEN, 7);
    nightModeCommand = new Command(iconLoader.getString((short) 463), Command.SCREEN, 7);

    settingsCommand = new Command(iconLoader.getString((short) 524), Command.SCREEN, 8);
    searchCommand = new Command(iconLoader.getString((short) 125), Command.SCREEN, 9);
    aboutCommand = new Command(iconLoader.getString((short) 525), Command.SCREEN, 10);
    routeCommand = new Command(iconLoader.getString((short) 377), Command.SCREEN, 11);
    closeCommand = new Command(iconLoader.getString((short) 126), Command.SCREEN, 98);
    // exitCommand and cancelCommand are BACK-typed and quitCommand is CANCEL-typed, so the device
    // can put them on its own back or cancel key.
    exitCommand = new Command(iconLoader.getString((short) 139), Command.BACK, 99);
    quitCommand = new Command(iconLoader.getString((short) 123), Command.CANCEL, 99);
    cancelCommand = new Command(iconLoader.getString((short) 120), Command.BACK, 98);


    new Command(iconLoader.getString((short) 526), Command.SCREEN, 1);
    upCommand = new Command(iconLoader.getString((short) 181), Command.SCREEN, 10);
    downCommand = new Command(iconLoader.getString((short) 182), Command.SCREEN, 10);

    resetCommand = new Command(iconLoader.getString((short) 465), Command.SCREEN, 5);

  }


  /**
   * Both commands are removed first so that switching the theme never leaves both on screen.
   * The day mode command is shown while nightMode is true.
   */
  public static final void updateCommands(Displayable displayable) {
    // Removing a command that the Displayable does not hold has no effect, so this works on a
    // screen showing neither theme command.
    displayable.removeCommand(dayModeCommand);
    displayable.removeCommand(nightModeCommand);

    if (BasePage.nightMode)
      displayable.addCommand(dayModeCommand);
    else
      displayable.addCommand(nightModeCommand);
  }
}
