/*
 * Dispatches each of the screen's nine commands to one action: most call hooks a subclass
 * supplies, search opens page 8 through the screen manager, and back first resets paging. A row
 * added by image name has its icon looked up first, then goes to the image overload the subclass
 * implements.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class ActionScreen2 extends RouteMenu implements CommandListener{

    /**
     * These fields are public and not final, so a subclass may put other Command objects in them;
     * commandAction compares by identity against whatever they hold when the event arrives.
     */
    public Command backCommand = Commands.backCommand;
    public Command selectCommand = Commands.helpCommand;
    public Command setStartCommand = Commands.selectCommand;
    public Command setEndCommand = Commands.mapCommand;
    public Command navigateCommand = Commands.clearCommand;
    public Command setDestinationCommand = Commands.editCommand;
    public Command selectTargetCommand = Commands.showCommand;
    public Command searchCommand = Commands.searchCommand;
    public Command breakCommand = Commands.repeatCommand;

    /**
     * The checks run in order and stop at the first identical command, so if two fields hold the
     * same Command only the earlier branch runs; a command that matches no field is ignored.
     */
    public final void commandAction(Command c, Displayable d){
        if (c == this.selectCommand){
            this.onSelect();
            return;
        }
        if (c == this.setStartCommand){
            this.setAsStart();
            return;
        }
        if (c == this.setEndCommand){
            this.setAsEnd();
            return;
        }
        if (c == this.navigateCommand){
            this.showOnMap();
            return;
        }
        if (c == this.setDestinationCommand){
            this.openEditor();
            return;
        }
        if (c == this.backCommand){
            // Back resets the selection to the first row and marks the screen dismissed before
            // exiting.
            this.pageOffset = 0;
            this.jumped = true;
            this.goBack();
            return;
        }
        if (c == this.selectTargetCommand){
            this.selectTarget();
            return;
        }
        if (c == this.searchCommand){
            screenManager.showPage(8, false);
            return;
        }
        if (c == this.breakCommand){
            this.sendPlace();
        }
    }

    /**
     * Resolves the image name through the map view's loadImage, so a missing icon yields null.
     */
    public final void addRow(String text, String imageName, boolean center){
        addRow(text, settings.worldView.loadImage(imageName), center);
    }

    public abstract void addRow(String text, Image icon, boolean center);
}
