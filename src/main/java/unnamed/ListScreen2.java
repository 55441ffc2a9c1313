/*
 * Wraps an implicit LCDUI List as the screen that ActionScreen shows: callers clear it and append
 * lines, read back the selected index after a choice, and swap the title while busy.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ListScreen2 extends ActionScreen
{
    private List list;

    public ListScreen2()
    {
        super();
        // The list's implicit select command is used as the choose command, so picking an entry
        // chooses that device (sendItem).
        chooseCommand = List.SELECT_COMMAND;
        String title = Icons.getString(
            (short) 141);
        this.list = new List(
            title, List.IMPLICIT);
        list.addCommand(cancelCommand);
        list.setCommandListener(this);
    }

    public final Displayable getDisplayable()
    {
        return this.list;
    }

    public final void clearDisplay()
    {
        this.list.deleteAll();
    }

    public final void appendLine(String text)
    {
        this.list.append(text, null);
    }

    public final void setBusy(boolean isBusy)
    {
        // While busy the title comes from resource string 68; otherwise it goes back to string
        // 141, the same title the constructor sets.
        String title = isBusy
            ? Icons.getString((short) 68)
            : Icons.getString(
            (short) 141);
        this.list.setTitle(title);
    }

    public final int getSelectedIndex()
    {
        return this.list.getSelectedIndex();
    }
}
