/*
 * Shows a startup canvas with a logo centered at the top and a status message, and reports startup
 * problems through alerts. The anonymous canvas reads the outer screen's fatal flag, image name
 * and message through static accessors on every paint, so onProgressChanged only needs to request
 * a repaint. For non-fatal messages, showMessage blocks its caller on this object's monitor until
 * the OK branch of commandAction wakes it.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wmmg.MIDletBoot;

public final class StartupScreen extends Screen implements CommandListener {

	public Canvas canvas;

	private Command quitCommand;

	private static final Command OK_COMMAND = new Command("OK", Command.OK, 1);

	private MIDletBoot midlet;

	public StartupScreen(MIDletBoot midlet) {
		super(midlet);
		this.midlet = midlet;
		canvas = new Canvas() {

			private final Image logo = IconLoader.loadImageFile("/" + StartupScreen.getImageName(StartupScreen.this));

			private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

			{
				setFullScreenMode(!StartupScreen.isFatal(StartupScreen.this));
			}

			public final void paint(Graphics g) {
				// The mode is recomputed on each paint, so a fatal flag set later turns
				// full-screen off at the next repaint.
				setFullScreenMode(!StartupScreen.hasFatalError(StartupScreen.this));
				// Fills white, then draws in dark grey. The message is centered horizontally with
				// its top one font height above the bottom edge.
				g.setColor(16777215);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setFont(font);
				g.setColor(4473924);

				if (logo != null) {
					g.drawImage(logo, getWidth() / 2 - logo.getWidth() / 2, 0,
						Graphics.TOP | Graphics.LEFT);
				}

				g.drawString(StartupScreen.getMessage(StartupScreen.this), getWidth() / 2, getHeight()
					- font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
		};
		canvas.setCommandListener(this);
		quitCommand = new Command("Quit", Command.EXIT, 1);
		canvas.addCommand(quitCommand);
	}

	public final Displayable getDisplayable() {
		return canvas;
	}

	public final void onProgressChanged() {
		canvas.repaint();
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == quitCommand) {
			quit();
		} else if (command == OK_COMMAND) {
			// This wakes the showMessage caller waiting on this monitor, then rechecks the boot
			// state.
			synchronized (this) {
				notifyAll();
				BootSequence.checkState();
			}
		} else if (command == Alert.DISMISS_COMMAND) {
			quit();
		}
	}

	public final boolean canGoBack() {
		return true;
	}

	/**
	 * The title and commands depend on warn: a warning gets Quit and loses OK, while an
	 * information alert drops Quit. The stored message becomes "Fatal error!" in both cases. fatal
	 * is updated only after any wait returns, so the canvas keeps its earlier mode while an
	 * information alert is pending.
	 */
	public final synchronized void showMessage(String message, boolean warn) {
		String title = "Could not start!";
		if (!warn) title = "Information";

		Alert alert = new Alert(title, message, null, null);
		alert.setTimeout(Alert.FOREVER);
		alert.setType(AlertType.INFO);
		if (warn) {
			alert.addCommand(quitCommand);
			alert.removeCommand(OK_COMMAND);
		} else {
			alert.removeCommand(quitCommand);
		}
		alert.setCommandListener(this);
		this.message = "Fatal error!";
		Display.getDisplay(midlet).setCurrent(alert);

		if (!warn) try { wait(); } catch (InterruptedException e) {}
		fatal = warn;
	}

	public static final boolean isFatal(StartupScreen screen) {
		return screen.fatal;
	}

	public static final String getImageName(StartupScreen screen) {
		return screen.imageName;
	}

	public static final boolean hasFatalError(StartupScreen screen) {
		return screen.fatal;
	}

	public static final String getMessage(StartupScreen screen) {
		return screen.message;
	}
}
