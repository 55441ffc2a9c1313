/*
 * Wraps one implicit LCDUI list that is built in the constructor and returned unchanged by
 * getDisplayable; addEntry appends rows marked with one of two images, and onClose empties the
 * list so the next use starts with no rows.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ListScreen3 extends CityPage {
    private List list;

    public ListScreen3() {
        this.list = new List(getTitle(), List.IMPLICIT);
        // The implicit list fires its select command when an entry is picked.
        this.selectCommand = List.SELECT_COMMAND;
        this.list.addCommand(this.exitCommand);
        this.list.setCommandListener(this);
    }

    @Override
    public final Displayable getDisplayable() {
        return this.list;
    }

    public final void addEntry(String name, boolean selected) {
        Image img = this.icon;
        // A selected entry gets image and any other entry gets icon; both fields are inherited
        // from CityPage.
        if (selected) {
            img = this.image;
        }
        this.list.append(name, img);
    }

    public final int getSelectedIndex() {
        return this.list.getSelectedIndex();
    }

    public final boolean isEmpty() {
        if (this.list.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void onClose() {
        this.list.deleteAll();
    }
}
