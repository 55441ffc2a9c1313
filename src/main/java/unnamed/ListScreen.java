package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Shows the list as an IMPLICIT List, using chooseCommand as the select action instead of a menu
 * command.
 */
public final class ListScreen extends ItemScreen2 {
	private List list;
	/** The collection revision the list was last built for. */
	private int builtRevision = -1;
	
	public ListScreen() {
		super();
		String title = Icons.getString((short) 25);
		this.list = new List(title, List.IMPLICIT);
		this.list.setCommandListener(this);
		this.list.setSelectCommand(null);
	}

	public final void setLocked(boolean locked) {
		super.setLocked(locked);
		RecordList records = RecordList.getInstance();
		// While a locked collection is shown, the list stops listening to RecordList changes, and
		// it listens again for the favourites.
		if (locked) {
			records.listener = null;
			return;
		}
		records.listener = this;
	}

	public final void setTitle(String title) {
		this.list.setTitle(title);
	}

	public final int getIndex() {
		return this.list.getSelectedIndex();
	}

	public final boolean hasSelection() {
		return this.list.getSelectedIndex() != -1;
	}

	public final boolean canGoBack() {
		return false;
	}

	public final Displayable getDisplayable() {
		return this.list;
	}

	public final void addItem(String name) {
		this.list.append(name, this.iconImage);
	}

	public final void removeItem(int index) {
		this.list.delete(index);
	}

	public final void insertItem(int index, ContactItem contact) {
		this.list.insert(index, contact.name, this.iconImage);
	}

	public final boolean isRoutable() {
		return this.list.size() == 0;
	}

	public final void enableCommand(Command command) {
		if (command != this.chooseCommand) {
			this.list.addCommand(command);
			return;
		}
		this.list.setSelectCommand(command);
	}

	public final void disableCommand(Command command) {
		if (command == this.chooseCommand) {
			this.list.setSelectCommand(null);
			return;
		}
		this.list.removeCommand(command);
	}

	public final boolean onEnter() {
		// The list is rebuilt only when the revision has changed since it was last built.
		if (this.builtRevision != settings.currentRevision()) {
			this.list.deleteAll();
			this.loadSession();
			this.builtRevision = settings.currentRevision();
		}
		return super.onEnter();
	}
}
