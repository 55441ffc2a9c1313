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
    public Command selectCommand;
    public Command zoomInCommand;
    public Command zoomOutCommand;
    public Command panCommand;
    public Command searchCommand;
    public Command helpCommand;
    public Command nextCommand;
    public Command backCommand;
    public Command centreCommand;
    public Command detailsCommand;
    public Image iconImage;

    public ItemScreen2() {
        this.selectCommand = Commands.selectCommand;
        this.zoomInCommand = Commands.mapCommand;
        this.zoomOutCommand = Commands.clearCommand;
        this.panCommand = Commands.showCommand;
        this.searchCommand = Commands.searchCommand;
        // Shared Commands instances are mapped across here, with aboutCommand as help and
        // Commands.helpCommand as next, so dispatch follows these field names.
        this.helpCommand = Commands.aboutCommand;
        this.nextCommand = Commands.helpCommand;
        this.backCommand = Commands.backCommand;
        this.centreCommand = new Command(Icons.getString((short) 124), Command.SCREEN,
                50);
        this.detailsCommand = new Command(Icons.getString((short) 136), Command.SCREEN,
                51);
    }


    public void setLocked(boolean cityCentre) {
        if (cityCentre) {
            this.iconImage = settings.worldView
                    .loadImage("bcityCentre");

        } else {
            this.iconImage = Icons.getCategoryIcon(1);
        }

    }


    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.helpCommand) {
            this.showHelp();
        } else if (command == this.nextCommand) {
            this.confirm();
        } else if (command == this.selectCommand) {
            this.setAsStart();
        } else if (command == this.zoomInCommand) {
            this.setAsDestination();
        } else if (command == this.zoomOutCommand) {
            this.showOnMap();
        } else if (command == this.panCommand) {
            this.showPlace();
        } else if (command == this.searchCommand) {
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
     * For a routable item, only details, back and help stay enabled. This always returns true.
     */
    public boolean onEnter() {
        this.disableCommand(this.nextCommand);
        this.disableCommand(this.selectCommand);
        this.disableCommand(this.zoomInCommand);
        this.disableCommand(this.zoomOutCommand);
        this.disableCommand(this.panCommand);
        this.disableCommand(this.searchCommand);
        this.disableCommand(this.centreCommand);
        this.disableCommand(this.detailsCommand);
        this.disableCommand(this.backCommand);
        this.disableCommand(this.helpCommand);
        if (!this.isRoutable()) {
            if (screenManager.previousState == 3) {
                this.enableCommand(this.nextCommand);
            } else {
                this.disableCommand(this.nextCommand);
            }

            // Zoom in and select need stepCounter at 0.
            if (settings.stepCounter == 0) {
                this.enableCommand(this.zoomInCommand);
                this.enableCommand(this.selectCommand);
            }

            this.enableCommand(this.zoomOutCommand);
            this.enableCommand(this.panCommand);
            this.enableCommand(this.searchCommand);
            if (this.session instanceof LandmarkList) {
                Settings current = Settings
                        .getInstance();
                MIDletBoot boot = current.getMidlet();

                byte permission;
                // For a LandmarkList session, centre is enabled only when permission 1 resolves to
                // a non-zero value.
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
