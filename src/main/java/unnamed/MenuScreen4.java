package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base for menu screens that map each soft-key command to an overridable action. Dispatch compares
 * by reference, so a handler fires only for the exact Command instance held in its field.
 */
public abstract class MenuScreen4
        extends BaseScreen implements CommandListener {
    public Command settingsCommand;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command helpCommand;
    public Command previousCommand;
    public Command nextCommand;
    public Command searchCommand;
    public Command homeCommand;
    public Command backCommand;
    public Command exitCommand;

    public MenuScreen4() {
        // The third argument is the command priority, 1 through 9 here, which orders these
        // commands when the device lists them in a menu. Back and home reuse shared instances from
        // Commands rather than creating their own.
        this.confirmCommand = new Command(Icons.getString((short) 248), Command.ITEM, 1);
        this.cancelCommand =
                new Command(Icons.getString((short) 249), Command.ITEM, 2);

        this.backCommand = Commands.backCommand;
        this.nextCommand =
                new Command(Icons.getString((short) 309), Command.ITEM, 4);

        this.previousCommand =
                new Command(Icons.getString((short) 319), Command.ITEM, 5);

        this.searchCommand = new Command(Icons.getString((short) 44),
                Command.ITEM, 6);

        this.exitCommand = new Command(Icons.getString((short) 391),
                Command.ITEM, 7);

        this.settingsCommand =
                new Command(Icons.getString((short) 132), Command.ITEM, 8);

        this.helpCommand = new Command(Icons.getString((short) 118),
                Command.ITEM, 9);

        this.homeCommand = Commands.quitCommand;
    }


    /**
     * A menu screen never allows exit from here, and subclasses cannot override that.
     */
    public final boolean canGoBack() {
        return false;
    }

    /** Closes the application. */
    public final void goHome() {
        screenManager.refresh();
    }

    /** Opens the account extension offer in the browser. */
    public final void showPrevious() {
        screenManager.openExtension();
    }

    /** Activation (page 15). */
    public final void confirm() {
        screenManager.showPage(15, true);
    }

    /** GPS status (page 18). */
    public final void cancel() {
        screenManager.showPage(18, true);
    }

    /** Sends the site link to a phone number (page 21). */
    public final void showNext() {
        screenManager.showPage(21, true);
    }

    /** Bluetooth GPS search (page 19). */
    public final void search() {
        screenManager.showPage(19, true);
    }

    /** Sends a location (page 24). */
    public final void showSettings() {
        screenManager.showPage(24, true);
    }

    /** Received locations (page 25). */
    public final void exit() {
        screenManager.showPage(25, true);
    }


    /**
     * Commands not held in any field fall through with no action. The homeCommand test comes
     * first, so if a shared instance were also stored in another field, the home action would win.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.homeCommand) {
            this.goHome();
        } else if (command == this.backCommand) {
            this.goBack();
        } else if (command == this.helpCommand) {
            this.showHelp();
        } else if (command == this.previousCommand) {
            this.showPrevious();
        } else if (command == this.confirmCommand) {
            this.confirm();
        } else if (command == this.cancelCommand) {
            this.cancel();
        } else if (command == this.nextCommand) {
            this.showNext();
        } else if (command == this.searchCommand) {
            this.search();
        } else if (command == this.settingsCommand) {
            this.showSettings();
        } else if (command == this.exitCommand) {
            this.exit();
        }

    }
}
