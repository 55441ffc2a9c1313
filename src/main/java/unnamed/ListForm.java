/*
 * Backs a list page of user messages loaded from images. showDetails records the chosen index and
 * builds a detail text, prepareOptions fills three option labels, and performAction acts on the
 * chosen option for the entry at index. mode is 0 after construction, 1 after showDetails and 2
 * after prepareOptions. In mode 0, performAction only goes back.
 */
package unnamed;

public abstract class ListForm extends BasePage {
	public UserMessage[] entries;
	public int index;
	public String details;
	public int mode;
	public String options[];

	public ListForm() {
		if (mode == 0)
			entries = images.loadUserMessages();
	}

	public final void onRestore(int i) {
		pageId = 0;
	}

	public abstract int getSelectedIndex2();

	public final void performAction() {
		if (mode == 0) {
			goBack();
			return;
		}

		// The option number selects the action. Option 0 makes the entry the destination and opens
		// page 3, option 1 marks it on the map and opens page 2 with lastCost 4, and option 2
		// makes it the origin and opens page 6. Any other value does nothing. The entry used is
		// the one at index, not the current row.
		switch (getSelectedIndex2()) {
		case 0:
			settings.setToPoint(new StoredRecord(entries[index].name,
					entries[index].description, entries[index].x,
					entries[index].y, (short) 0));
			screenManager.showPage(3, false);
			break;

		case 1:
			settings.worldView.drawWaypoint(new Point(entries[index].x, entries[index].y), Icons.getPlaceIcon(2), true, 2);
			settings.lastCost = 4;
			screenManager.showPage(2, true);
			break;

		case 2:
			StoredRecord place = new StoredRecord(entries[index].name,
					entries[index].description, entries[index].x,
					entries[index].y, (short) 0);
			Settings.getInstance().originPoint = place;
			screenManager.showPage(6, true);
			break;
		}
	}

	public final void prepareOptions() {
		mode = 2;
		options = new String[3];
		// The first option label depends on whether the entry at index has kind 5.
		if (entries[index].kind == 5)
			options[0] = Icons.getString((short) 121);
		else
			options[0] = Icons.getString((short) 133);
		options[1] = Icons.getString((short) 135);
		options[2] = Icons.getString((short) 119);
	}

	public final void showDetails() {
		index = getSelectedIndex2();
		mode = 1;
		// details is left as it was when entries is null or the index is negative; it is cleared
		// only when the list is empty.
		if (entries != null && index >= 0)
			if (entries.length > 0)
				details = new StringBuffer()
						.append(entries[index].description).append("\n ")
						.append(Icons.getString((short) 1)).append(": ")
						.append(entries[index].label).toString();
			else
				details = null;
	}

	public final void removeEntry() {
		// This deletes the row selected now, not the one at index, then shows page 25.
		images.deleteUserMessage(entries[getSelectedIndex2()]);
		screenManager.showPage(25, false);
	}
}
