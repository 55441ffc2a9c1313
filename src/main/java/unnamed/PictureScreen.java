/*
 * Base for place detail screens that map a fixed set of shared Commands to actions implemented
 * elsewhere, such as setting the place as start or end, showing it on a map, editing, sending or
 * opening help. The note and link commands exist only after setHasMessage or setLinkEnabled asks
 * for them, and each is created once. addImageEntry turns raw image bytes into a picture narrow
 * enough for the form and hands it to the subclass through showPicture.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class PictureScreen extends PageController implements CommandListener {

    public Command nextCommand;
    public Command backCommand;
    public Command noteCommand;
    public Command setEndCommand;
    public Command setStartCommand;
    public Command editCommand;
    public Command mapCommand;
    public Command sendCommand;
    public Command linkCommand;
    public Command helpCommand;

    public PictureScreen() {
        this.nextCommand = Commands.startCommand;
        this.backCommand = Commands.backCommand;
        this.setEndCommand = Commands.mapCommand;
        this.setStartCommand = Commands.selectCommand;
        this.editCommand = Commands.editCommand;
        this.mapCommand = Commands.clearCommand;
        this.sendCommand = Commands.repeatCommand;
        this.helpCommand = Commands.helpCommand;
    }

    public void setHasMessage(boolean enabled) {
        // The command is built lazily and only once; a later call with false leaves an existing
        // command in place.
        if (enabled && this.noteCommand == null) {
            this.noteCommand = new Command(Icons.getString((short)47), Command.SCREEN, 8);
        }
    }
    
    public void setLinkEnabled(boolean enabled) {
        if (enabled && this.linkCommand == null) {
            this.linkCommand = new Command(Icons.getString((short)518), Command.SCREEN, 8);
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == nextCommand) {
            // Without coordinates the place cannot become a route point, so an alert is shown
            // instead. With coordinates, stepCounter 1 sets the start, 2 sets the end, and any
            // other value does nothing.
            if (!result.hasCoordinates) {
                screenManager.showAlert(Icons.getString((short)74), Icons.getString((short)317), 4);
                return;
            }
            if (settings.stepCounter == 1) {
                this.setAsStart();
                return;
            }
            if (settings.stepCounter == 2) {
                this.setAsEnd();
                return;
            }
        }
        else if (command == backCommand) {
            this.goBack();
        }
        else if (command == noteCommand) {
            this.showNote();
        }
        else if (command == setEndCommand) {
            this.setAsEnd();
        }
        else if (command == setStartCommand) {
            this.setAsStart();
        }
        else if (command == editCommand) {
            this.openEditor();
        }
        else if (command == mapCommand) {
            this.showOnMap();
        }
        else if (command == sendCommand) {
            this.sendPlace();
        }
        else if (command == linkCommand) {
            this.openUrl();
        }
        else if (command == helpCommand) {
            this.showHelp();
        }
    }

    public final void addImageEntry(final String title, final byte[] data) {
        if (data != null) {
            Image image = Image.createImage(data, 0, data.length);
            final int maxWidth = this.getFormWidth();
            // Images wider than the form width minus 12 are cut to width minus 15 around their
            // centre; e.g. form 200 and image 240 give offset (240 - 185) / 2 = 27 and a 185-pixel
            // copy drawn from x = -27. Anchor 0 means top-left.
            if (image.getWidth() > maxWidth - 12) {
                final int offset = (image.getWidth() - (maxWidth - 15)) / 2;
                final Image cropped = Image.createImage(maxWidth - 15, image.getHeight());
                cropped.getGraphics().drawImage(image, -offset, 0, 0);
                image = cropped;
            }
            this.showPicture(title, image);
        }
        else {
            this.addEntry(title, "Image not found");
        }
    }

    public abstract void showPicture(String label, Image image);
}
