/*
 * Shows entries as an implicit LCDUI List titled with string 15 from Icons, with
 * List.SELECT_COMMAND serving as the OK command and this menu as the command listener. Entries are
 * appended through addImageEntry, and getSelectedIndex reports the highlighted entry.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ListScreen4 extends SelectableMenu {
	
	private List list;
	
	/**
	 * The list is implicit, so SELECT_COMMAND fires as soon as an entry is chosen.
	 */
	public ListScreen4(){
		this.okCommand = List.SELECT_COMMAND;
		this.list = new List(Icons.getString((short)15), List.IMPLICIT);
		this.list.addCommand(this.okCommand);
		this.list.addCommand(this.cancelCommand);
		this.list.setCommandListener(this);
		loadEntries();
	}

	@Override
	public final boolean canGoBack() {
		return true;
	}

	@Override
	public final Displayable getDisplayable() {
		return this.list;
	}

	@Override
	public final void addImageEntry(final String text , final Image image) {
		this.list.append(text, image);
	}

	/**
	 * Returns -1 when the list has no entries.
	 */
	public final int getSelectedIndex() {
		return this.list.getSelectedIndex();
	}
}
