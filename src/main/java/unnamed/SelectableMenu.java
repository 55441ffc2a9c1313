/*
 * Turns a TrackSelectScreen into a command-driven menu. Each entry is added with an image loaded
 * by resource name through the world view. cancelCommand goes back, while okCommand or a null
 * command runs select.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class SelectableMenu extends TrackSelectScreen implements CommandListener {
	public Command okCommand;
	public Command cancelCommand;

	public SelectableMenu() {
		// The OK command is the shared help command, so the help soft key triggers select.
		okCommand = Commands.helpCommand;
		cancelCommand = Commands.cancelCommand;
	}

	public final void addEntry(String text, String resourceName) {
		Image image = settings.worldView.loadImage(resourceName);
		addImageEntry(text, image);
	}

	public abstract void addImageEntry(String text, Image image);

	public final void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			goBack();
		} else if (command == okCommand || command == null) {
			select();
		}
	}
}
