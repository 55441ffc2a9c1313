/*
 * Base for item detail screens that map commands to actions on the shown item. The constructor
 * binds most command fields to shared commands from Commands, so commandAction matches by identity
 * and dispatches to setAsStart, setAsDestination, editPlace, showOnMap and the like. After the
 * inherited load, loadProperties calls getScaledImage when the item has an image.
 * onPropertiesLoaded creates the URL command lazily.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends ItemScreen implements CommandListener {

	public Command deleteCommand;

	public Command backCommand = Commands.backCommand;

	public Command setStartCommand;

	public Command setDestinationCommand;

	public Command chooseCommand = Commands.helpCommand;

	public Command sendCommand;

	public Command favoriteCommand;

	public Command showOnMapCommand;

	public Command exitCommand;

	public Command callCommand;

	public Command openUrlCommand;

	public MenuScreen() {
		setStartCommand = Commands.selectCommand;
		setDestinationCommand = Commands.mapCommand;
		sendCommand = Commands.repeatCommand;
		favoriteCommand = Commands.editCommand;
		showOnMapCommand = Commands.aboutCommand;
		exitCommand = Commands.exitCommand;
		deleteCommand = new Command(Icons.getString((short) 124), Command.SCREEN, 90);
		callCommand = Commands.showCommand;
		new Command(Icons.getString((short) 445), Command.SCREEN, 4);
	}

	public final void commandAction(Command command, Displayable screen) {
		// Checks run in the order shown and only the first match acts. Back and exit both end in
		// goBack.
		if (command == backCommand) {
			goBack();
		} else if (command == chooseCommand) {
			// Choose sets the start or the destination depending on the global step counter. Any
			// other step value makes it do nothing.
			if (settings.stepCounter == 1) setAsStart();
			else if (settings.stepCounter == 2) setAsDestination();
		} else if (command == setStartCommand) {
			setAsStart();
		} else if (command == setDestinationCommand) {
			setAsDestination();
		} else if (command == sendCommand) {
			actionSelect();
		} else if (command == favoriteCommand) {
			editPlace();
		} else if (command == showOnMapCommand) {
			showOnMap();
		} else if (command == deleteCommand) {
			confirmRemove();
		} else if (command == exitCommand) {
			goBack();
		} else if (command == callCommand) {
			// A call is placed only when the item has a title.
			if (item.getTitle() != null) showDetailsText();
		} else if (command == openUrlCommand) {
			// openUrlCommand stays null until onPropertiesLoaded creates it, so this branch can
			// only match after that.
			openUrl();
		}
	}

	public final void loadProperties() {
		super.loadProperties();
		if (item.getImage() != null) getScaledImage(240);
	}

	public void onPropertiesLoaded(boolean isEmpty) {
		// The URL command is created only once, and only when the loaded properties were empty.
		if (!isEmpty || openUrlCommand != null) return;

		openUrlCommand = new Command(Icons.getString((short) 518), Command.SCREEN, 5);
	}

	/**
	 * Images wider than maxWidth - 12 are cropped, not scaled, into an image maxWidth - 15 wide,
	 * drawn with a negative x offset. Take width 300 and maxWidth 240: offsetX is first (300 -
	 * 240) / 2 = 30, then -(60 + 30) / 2 = -45. Source columns 45 to 269 then fill the 225-pixel
	 * result. Narrower images are returned unchanged.
	 */
	public final Image getScaledImage(int maxWidth) {
		Image img = item.getImage();
		if (img.getWidth() > maxWidth - 12) {
			Image scaled = Image.createImage(maxWidth - 15, img.getHeight());
			int offsetX = 0;
			offsetX = (img.getWidth() - maxWidth) / 2;
			offsetX = -(img.getWidth() - maxWidth + offsetX) / 2;
			scaled.getGraphics().drawImage(img, offsetX, 0, 0);
			img = scaled;
		}
		return img;
	}
}
