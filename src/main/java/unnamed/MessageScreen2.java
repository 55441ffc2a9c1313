/*
 * Shows one message and title in a form that carries the inherited action command and reports
 * commands to this object.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class MessageScreen2 extends CommandScreen5 {
	private Form form;
	private StringItem textItem;

	/**
	 * The form starts with no title; setTitle and setMessage fill it later.
	 */
	public MessageScreen2() {
		form = new Form(null);
		textItem = new StringItem("", null, Item.PLAIN);
		form.append(textItem);
		form.addCommand(actionCommand);
		form.setCommandListener(this);
	}

	public final boolean canGoBack() {
		return true;
	}

	public final Displayable getDisplayable() {
		return form;
	}

	public final void setMessage(String text) {
		textItem.setText(text);
	}

	public final void setTitle(String title) {
		form.setTitle(title);
	}
}
