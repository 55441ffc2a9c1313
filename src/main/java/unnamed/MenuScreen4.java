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
    public Command sendLocationCommand;
    public Command activationCommand;
    public Command gpsStatusCommand;
    public Command helpCommand;
    public Command extensionCommand;
    public Command sendLinkCommand;
    public Command gpsSearchCommand;
    public Command quitCommand;
    public Command backCommand;
    public Command receivedCommand;

    public MenuScreen4() {
        // The third argument is the command priority, 1 through 9 here, which orders these
        // commands when the device lists them in a menu. Back and quit reuse shared instances from
        // Commands rather than creating their own.
        this.activationCommand = new Command(Icons.getString((short) 248), Command.ITEM, 1);
        this.gpsStatusCommand =
                new Command(Icons.getString((short) 249), Command.ITEM, 2);

        this.backCommand = Commands.backCommand;
        this.sendLinkCommand =
                new Command(Icons.getString((short) 309), Command.ITEM, 4);

        this.extensionCommand =
                new Command(Icons.getString((short) 319), Command.ITEM, 5);

        this.gpsSearchCommand = new Command(Icons.getString((short) 44),
                Command.ITEM, 6);

        this.receivedCommand = new Command(Icons.getString((short) 391),
                Command.ITEM, 7);

        this.sendLocationCommand =
                new Command(Icons.getString((short) 132), Command.ITEM, 8);

        this.helpCommand = new Command(Icons.getString((short) 118),
                Command.ITEM, 9);

        this.quitCommand = Commands.quitCommand;
    }


    /**
     * A menu screen never allows exit from here, and subclasses cannot override that.
     */
    public final boolean canGoBack() {
        return false;
    }

    /** Closes the application. */
    public final void quit() {
        screenManager.exitApp();
    }

    /** Opens the account extension offer in the browser. */
    public final void openExtension() {
        screenManager.openExtension();
    }

    /** Activation (page 15). */
    public final void showActivation() {
        screenManager.showPage(15, true);
    }

    /** GPS status (page 18). */
    public final void showGpsStatus() {
        screenManager.showPage(18, true);
    }

    /** Sends the site link to a phone number (page 21). */
    public final void showSendLink() {
        screenManager.showPage(21, true);
    }

    /** Bluetooth GPS search (page 19). */
    public final void searchGps() {
        screenManager.showPage(19, true);
    }

    /** Sends a location (page 24). */
    public final void showSendLocation() {
        screenManager.showPage(24, true);
    }

    /** Received locations (page 25). */
    public final void showReceived() {
        screenManager.showPage(25, true);
    }


    /**
     * Commands not held in any field fall through with no action. The quitCommand test comes
     * first, so if a shared instance were also stored in another field, the quit action would win.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.quitCommand) {
            this.quit();
        } else if (command == this.backCommand) {
            this.goBack();
        } else if (command == this.helpCommand) {
            this.showHelp();
        } else if (command == this.extensionCommand) {
            this.openExtension();
        } else if (command == this.activationCommand) {
            this.showActivation();
        } else if (command == this.gpsStatusCommand) {
            this.showGpsStatus();
        } else if (command == this.sendLinkCommand) {
            this.showSendLink();
        } else if (command == this.gpsSearchCommand) {
            this.searchGps();
        } else if (command == this.sendLocationCommand) {
            this.showSendLocation();
        } else if (command == this.receivedCommand) {
            this.showReceived();
        }

    }
}
