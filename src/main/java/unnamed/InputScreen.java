/*
 * Builds a form with a code field and, only when no activation is required, a phone-number field
 * preset to "+". The commands also depend on isActivationRequired: activate plus back in one case,
 * exit in the other, with OK always present. commandAction handles activate by calling beginEntry
 * and passes every other command to the inherited handler.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputScreen extends CommandForm {

	private Form form;

	private TextField phoneField;

	private TextField codeField;

	private Command activateCommand;

	public InputScreen() {
		String title = Icons.getString((short) 5);
		form = new Form(title);
		codeField = new TextField(Icons.getString((short) 6), null, 30,
			TextField.NON_PREDICTIVE);
		// The initial input mode is only a hint to the device, so uppercase Latin entry is not
		// enforced.
		codeField.setInitialInputMode("MIDP_UPPERCASE_LATIN");
		form.append(codeField);

		// The phone (password) field and the exit command are used only when no activation is
		// needed. When it is, the activate and back commands are used instead.
		if (!isActivationRequired()) {
			phoneField = new TextField(Icons.getString((short) 8), "+", 24,
				TextField.PHONENUMBER);
			form.append(phoneField);
		}

		if (isActivationRequired()) {
			String extraLabel = Icons.getString((short) 248);
			activateCommand = new Command(extraLabel, Command.SCREEN, 10);
			form.addCommand(activateCommand);
		}
		form.addCommand(okCommand);

		if (isActivationRequired()) {
			form.addCommand(backCommand);
		} else {
			form.addCommand(exitCommand);
		}

		form.setCommandListener(this);
	}

	public final String getUserName() {
		return codeField.getString();
	}

	public final String getPassword() {
		// Returns null when the phone field was never created, which happens whenever activation
		// is required.
		if (phoneField != null) return phoneField.getString();
		return null;
	}

	public final boolean canGoBack() {
		return true;
	}

	public final Displayable getDisplayable() {
		return form;
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == activateCommand) {
			beginEntry();
		} else {
			super.commandAction(command, screen);
		}
	}

	public final void applyPassword(String value) {
		// Does nothing when there is no phone field, so callers need not check the activation mode
		// first.
		if (phoneField != null) phoneField.setString(value);
	}
}
