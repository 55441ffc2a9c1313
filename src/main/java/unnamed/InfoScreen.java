/*
 * Shows the receiver's status, remaining percent, position, speed, an altitude value and course as
 * labelled text items on one form. The constructor gives each item a localized label and appends
 * the items in a fixed order. refresh then rewrites their texts from the receiver and settings.
 * With a fix and status 2, the save and send commands are added. Otherwise they are removed and
 * placeholder texts are shown.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoScreen extends CommandFormScreen {

	private Form form;

	private StringItem statusItem = new StringItem(Icons.getString((short) 501) + "\n", null);
	private StringItem signalItem = new StringItem(Icons.getString((short) 504) + "\n", null);
	private StringItem positionItem = new StringItem(Icons.getString((short) 300) + "\n", null);
	private StringItem speedItem = new StringItem(Icons.getString((short) 347) + "\n", null);
	private StringItem accuracyItem = new StringItem(Icons.getString((short) 506) + "\n", null);
	private StringItem courseItem = new StringItem(Icons.getString((short) 505) + "\n", null);

	public InfoScreen() {
		String title = Icons.getString((short) 179);
		form = new Form(title);
		form.append(statusItem);
		form.append(signalItem);
		form.append(positionItem);
		form.append(speedItem);
		form.append(accuracyItem);
		form.append(courseItem);
		form.addCommand(exitCommand);
		form.addCommand(optionsCommand);
		form.setCommandListener(this);
	}

	public final Displayable getDisplayable() {
		return form;
	}

	/**
	 * One buffer is reused for every numeric text, so each use starts with setLength(0). For
	 * example, a remaining percent of 75 becomes "75 %".
	 */
	public final void refresh() {
		StringBuffer buffer = new StringBuffer();
		statusItem.setText(getStatusText());
		buffer.setLength(0);
		buffer.append(Integer.toString(getRemainingPercent()));
		buffer.append(" %");
		signalItem.setText(buffer.toString());

		if (receiver.hasFix() && receiver.getStatus() == 2) {
			// Adding a command that is already on a form has no effect in MIDP, so calling this on
			// every refresh does not duplicate save and send.
			showExtraCommands();

			buffer.setLength(0);
			UnitFormatter.appendSpeed(settings.localeIndex, receiver.speed, buffer);
			speedItem.setText(buffer.toString());
			positionItem.setText(receiver.formatPosition());

			buffer.setLength(0);
			// The altitude is shown as the distance only when CP is inactive and accuracy is above
			// 2. Otherwise a zero distance is shown with the last flag set.
			if (!receiver.isCpActive() && receiver.accuracy > 2) {
				UnitFormatter.appendAltitude(settings.localeIndex, receiver.altitude, buffer, false);
			} else {
				UnitFormatter.appendAltitude(settings.localeIndex, 0, buffer, true);
			}
			accuracyItem.setText(buffer.toString());
			buffer.setLength(0);
			buffer.append(Integer.toString(receiver.course));
			// Course is shown in whole degrees, so a course of 270 becomes "270°".
			buffer.append('\u00b0');
			courseItem.setText(buffer.toString());
		} else {
			hideExtraCommands();
			// Without a fix, speed and position show fixed localized strings, altitude is
			// formatted from zero with the last flag set, and course shows a dash.
			speedItem.setText(Icons.getString((short) 278));
			positionItem.setText(Icons.getString((short) 277));
			buffer.setLength(0);
			UnitFormatter.appendAltitude(settings.localeIndex, 0, buffer, true);
			accuracyItem.setText(buffer.toString());
			courseItem.setText("- \u00b0");
		}
	}

	private void showExtraCommands() {
		form.addCommand(saveCommand);
		form.addCommand(sendCommand);
	}

	private void hideExtraCommands() {
		form.removeCommand(saveCommand);
		form.removeCommand(sendCommand);
	}
}
