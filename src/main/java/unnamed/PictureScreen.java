package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class PictureScreen extends PageController implements CommandListener {

    public Command nextCommand;
    public Command backCommand;
    public Command extraCommand;
    public Command selectCommand;
    public Command cancelSelectCommand;
    public Command firstCommand;
    public Command lastCommand;
    public Command menuCommand;
    public Command infoCommand;
    public Command closeCommand;

    public PictureScreen() {
        this.nextCommand = Commands.startCommand;
        this.backCommand = Commands.backCommand;
        this.selectCommand = Commands.mapCommand;
        this.cancelSelectCommand = Commands.selectCommand;
        this.firstCommand = Commands.editCommand;
        this.lastCommand = Commands.clearCommand;
        this.menuCommand = Commands.repeatCommand;
        this.closeCommand = Commands.helpCommand;
    }

    public void setHasMessage(boolean enabled) {
        if (enabled && this.extraCommand == null) {
            this.extraCommand = new Command(Icons.getString((short)47), Command.SCREEN, 8);
        }
    }
    
    public void setLinkEnabled(boolean enabled) {
        if (enabled && this.infoCommand == null) {
            this.infoCommand = new Command(Icons.getString((short)518), Command.SCREEN, 8);
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == nextCommand) {
            if (!result.hasCoordinates) {
                screenManager.showAlert(Icons.getString((short)74), Icons.getString((short)317), 4);
                return;
            }
            if (settings.stepCounter == 1) {
                this.confirm();
                return;
            }
            if (settings.stepCounter == 2) {
                this.cancel();
                return;
            }
        }
        else if (command == backCommand) {
            this.goBack();
        }
        else if (command == extraCommand) {
            this.showTitle();
        }
        else if (command == selectCommand) {
            this.cancel();
        }
        else if (command == cancelSelectCommand) {
            this.confirm();
        }
        else if (command == firstCommand) {
            this.openSettings();
        }
        else if (command == lastCommand) {
            this.openDetails();
        }
        else if (command == menuCommand) {
            this.openRoute();
        }
        else if (command == infoCommand) {
            this.openUrl();
        }
        else if (command == closeCommand) {
            this.showHelp();
        }
    }

    public final void addImageEntry(final String title, final byte[] data) {
        if (data != null) {
            Image image = Image.createImage(data, 0, data.length);
            final int maxWidth = this.getMode();
            if (image.getWidth() > maxWidth - 12) {
                final int offset = (image.getWidth() - (maxWidth - 15)) / 2;
                final Image image2 = Image.createImage(maxWidth - 15, image.getHeight());
                image2.getGraphics().drawImage(image, -offset, 0, 0);
                image = image2;
            }
            this.showPicture(title, image);
        }
        else {
            this.addEntry(title, "Image not found");
        }
    }

    public abstract void showPicture(String s, Image image);
}
