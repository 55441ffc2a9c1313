package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form with a fixed explanatory text and one text field; submit and cancel are handled by
 * CommandScreen6 through this listener.
 */
public final class InputForm extends CommandScreen6 {
  private Form form;

  private TextField input;

  public final String getInputText() {
    return input.getString();
  }

  public InputForm() {
    form = new Form(Icons.getString((short) 309));
    form.append(new StringItem(null, Icons.getString((short) 310)));
    // Allows up to 30 characters; the constraint value is passed to TextField unchanged.
    input = new TextField(Icons.getString((short) 316), null, 30, 524291);
    form.append(input);
    form.addCommand(submitCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
  }

  /**
   * Never offers a default, though getDefaultText still returns the current input.
   */
  public final boolean hasDefault() {
    return false;
  }

  public final String getDefaultText() {
    return input.getString();
  }

  public final Displayable getDisplayable() {
    return form;
  }
}
