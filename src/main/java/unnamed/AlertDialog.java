/*
 * Wraps an LCDUI Alert that stays up until the user acts, and reports the chosen command to the
 * listener as a number: 0 for the positive command, 1 for the negative one, 2 for the built-in
 * dismiss.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AlertDialog implements CommandListener
{
	public Alert alert;
	
	private AlertListener listener;
	private Command positiveCommand;
	private Command negativeCommand;
	
	public AlertDialog(String title, String message, int type, AlertListener uiListener)
	{
		listener = uiListener;
		AlertType alertType;
		
		// Types 3 and 6 get a confirmation alert; every other type is shown as a warning.
		switch(type){
			default:
				alertType = AlertType.WARNING;
				break;
			case 6:
			case 3:
				alertType = AlertType.CONFIRMATION;
				break;
		}
		
		alert = new Alert(title, message, null, alertType);
		// Type 4 keeps the built-in dismiss command and can only report 2; other types swap it for
		// the two custom commands.
		if(type!=4){
			IconLoader i18n = Settings.getInstance().platform;
			positiveCommand = new Command(i18n.getString((short)138), Command.OK, 1);
			negativeCommand = new Command(i18n.getString((short)127), Command.CANCEL, 2);
			alert.addCommand(positiveCommand);
			alert.addCommand(negativeCommand);
			alert.removeCommand(Alert.DISMISS_COMMAND);
		}
		
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		// Any other command is ignored and the listener is not called.
		if(c==Alert.DISMISS_COMMAND){
			listener.handleKey(2);
		}else if(c==positiveCommand){
			listener.handleKey(0);
		}else if(c==negativeCommand){
			listener.handleKey(1);
		}
	}
}
