package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Details of a stored place (page 5): its properties one under the other, and the actions on it.
 * While a start or destination is being picked, help chooses the place.
 */
public final class MenuForm extends MenuScreen {
    private Form form;

    public MenuForm() {
        form = new Form(Icons.getString((short) 430));
        form.addCommand(backCommand);
        // A nonzero step counter means a start or destination is being picked, so one choose
        // command takes the place of the two set commands.
        if (settings.stepCounter != 0) {
            form.addCommand(chooseCommand);
        } else {
            form.addCommand(setStartCommand);
            form.addCommand(setDestinationCommand);
        }
        form.addCommand(sendCommand);
        form.addCommand(favoriteCommand);
        form.addCommand(showOnMapCommand);
        // Only a collection that may be changed offers removal.
        if (enabled) {
            form.addCommand(deleteCommand);
        }
        // The call command is offered only when the place has a title.
        if (item.getTitle() != null) {
            form.addCommand(callCommand);
        }
        form.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        return form;
    }

    /** The page holds the place chosen when it was built, so it is built again each time. */
    public final boolean canGoBack() {
        return true;
    }

    /**
     * Adds the label and then the value as two items, each ending its line, so the value sits
     * under its label.
     */
    public final void addProperty(String label, String value) {
        StringItem stringItem = new StringItem(label, null);
        stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(stringItem);
        stringItem = new StringItem(null, value);
        stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(stringItem);
    }

    /**
     * The open-link command is checked only after super has handled the loaded properties. While
     * it is still null, the form gets no such command.
     */
    public final void onPropertiesLoaded(boolean urlLoaded) {
        super.onPropertiesLoaded(urlLoaded);
        if (openUrlCommand != null) {
            form.addCommand(openUrlCommand);
        }
    }
}
