/*
 * Handles commands for a screen that shows one item. The constructor binds most command fields to
 * shared Commands instances and creates two new ones. commandAction maps each command, by
 * identity, to an action method. onEnter first turns all ten commands off, then turns a subset
 * back on according to isRoutable, the previous screen state, the settings step counter and, for a
 * LandmarkList session, a permission answer. Subclasses supply enableCommand and disableCommand,
 * which do the actual showing and hiding.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import wmmg.MIDletBoot;

/**
 * Map-view item screen. onEnter first disables every command, then enables only the ones
 * allowed.
 */
public abstract class ItemScreen2
        extends MenuController implements CommandListener {
    public Command setStartCommand;
    public Command setDestinationCommand;
    public Command showOnMapCommand;
    public Command placeDetailsCommand;
    public Command sendCommand;
    public Command helpCommand;
    public Command chooseCommand;
    public Command backCommand;
    public Command centreCommand;
    public Command detailsCommand;
    /**
     * Set by setLocked to the icon for the item.
     */
    public Image iconImage;

    public ItemScreen2() {
        this.setStartCommand = Commands.selectCommand;
        this.setDestinationCommand = Commands.mapCommand;
        this.showOnMapCommand = Commands.clearCommand;
        this.placeDetailsCommand = Commands.showCommand;
        this.sendCommand = Commands.searchCommand;
        // Shared Commands instances are mapped across here, with aboutCommand as help and
        // Commands.helpCommand as choose, so dispatch follows these field names.
        this.helpCommand = Commands.aboutCommand;
        this.chooseCommand = Commands.helpCommand;
        this.backCommand = Commands.backCommand;
        // Both labels come from the Icons string table; priorities 50 and 51 place these two
        // commands after the shared ones in the device menu.
        this.centreCommand = new Command(Icons.getString((short) 124), Command.SCREEN,
                50);
        this.detailsCommand = new Command(Icons.getString((short) 136), Command.SCREEN,
                51);
    }


    /**
     * When true, loads the image named "bcityCentre" through worldView; otherwise uses category
     * icon 1.
     */
    public void setLocked(boolean cityCentre) {
        if (cityCentre) {
            this.iconImage = settings.worldView
                    .loadImage("bcityCentre");

        } else {
            this.iconImage = Icons.getCategoryIcon(1);
        }

    }


    /**
     * Tests run in order and the first match wins. Some actions differ from the field names:
     * sendCommand opens details, centreCommand asks to confirm removal and detailsCommand opens
     * the menu. A command held in no field does nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.helpCommand) {
            this.showHelp();
        } else if (command == this.chooseCommand) {
            this.confirm();
        } else if (command == this.setStartCommand) {
            this.setAsStart();
        } else if (command == this.setDestinationCommand) {
            this.setAsDestination();
        } else if (command == this.showOnMapCommand) {
            this.showOnMap();
        } else if (command == this.placeDetailsCommand) {
            this.showPlace();
        } else if (command == this.sendCommand) {
            this.openDetails();
        } else if (command == this.backCommand) {
            this.goBack();
        } else if (command == this.centreCommand) {
            this.confirmRemove();
        } else if (command == this.detailsCommand) {
            this.openMenu();

        }

    }


    public abstract boolean isRoutable();


    /**
     * A routable item ends with only details, back and help enabled; these three are enabled in
     * every case. The method always returns true.
     */
    public boolean onEnter() {
        this.disableCommand(this.chooseCommand);
        this.disableCommand(this.setStartCommand);
        this.disableCommand(this.setDestinationCommand);
        this.disableCommand(this.showOnMapCommand);
        this.disableCommand(this.placeDetailsCommand);
        this.disableCommand(this.sendCommand);
        this.disableCommand(this.centreCommand);
        this.disableCommand(this.detailsCommand);
        this.disableCommand(this.backCommand);
        this.disableCommand(this.helpCommand);
        if (!this.isRoutable()) {
            // chooseCommand appears only when the previous state was 3.
            if (screenManager.previousState == 3) {
                this.enableCommand(this.chooseCommand);
            } else {
                this.disableCommand(this.chooseCommand);
            }

            // Set destination and set start need stepCounter at 0.
            if (settings.stepCounter == 0) {
                this.enableCommand(this.setDestinationCommand);
                this.enableCommand(this.setStartCommand);
            }

            this.enableCommand(this.showOnMapCommand);
            this.enableCommand(this.placeDetailsCommand);
            this.enableCommand(this.sendCommand);
            // In a LandmarkList session the centre command needs a nonzero answer from
            // resolvePermission for code 1; any other session gets it without that check.
            if (this.session instanceof LandmarkList) {
                Settings current = Settings
                        .getInstance();
                MIDletBoot boot = current.getMidlet();

                byte permission;
                if ((permission = boot.resolvePermission((short) 1)) != 0) {
                    this.enableCommand(this.centreCommand);
                }
            } else {
                this.enableCommand(this.centreCommand);
            }
        }

        this.enableCommand(this.detailsCommand);
        this.enableCommand(this.backCommand);
        this.enableCommand(this.helpCommand);
        return true;
    }


    public abstract void disableCommand(Command command);


    public abstract void enableCommand(Command command);
}
