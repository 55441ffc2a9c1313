/*
 * Builds an implicit LCDUI list titled from the Icons string table, adds back and menu commands
 * and fills it through populateList; drawRow appends rows, selectItem moves the highlight and
 * getSelectedIndex reads it.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ChoiceScreen extends CommandScreenBase {
    private List list;

    @Override
    public final Displayable getDisplayable() {
        this.okCommand = List.SELECT_COMMAND;
        String title = Icons.getString((short) 460);
        // A new list is built on each call, so rows appended to an earlier list are not carried
        // over.
        this.list = new List(title, List.IMPLICIT);
        this.list.addCommand(this.backCommand);
        this.list.addCommand(this.menuCommand);
        this.list.setCommandListener(this);
        populateList();
        return this.list;
    }

    public final int getSelectedIndex() {
        return this.list.getSelectedIndex();
    }

    public final void drawRow(String title, Image icon) {
        this.list.append(title, icon);
    }

    public final void selectItem(int index) {
        this.list.setSelectedIndex(index, true);
    }
}
