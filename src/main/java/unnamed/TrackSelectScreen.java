package unnamed;

/**
 * This screen is used for selecting an entry from the list of entries.
 */
public abstract class TrackSelectScreen extends BaseScreen {

  private SortableName[] names;

  public final void loadEntries() {
    // names keeps the order in which the entries are added, so the list's selected index maps
    // straight into it. select needs this to have run first.
    names = Icons.places;

    for (int i = 0; i < names.length; i++) {
      addEntry(names[i].sortKey, names[i].tag);
    } // for
  }

  public abstract void addEntry(String name, String imageName);

  /**
   * Returns the index of the current entry.
   */
  public abstract int getSelectedIndex();

  /**
   * Stores the current entry and shows the target screen.
   */
  public final void select() {
    int index = getSelectedIndex();

    settings.selectedMode = names[index];

    goBack();
  }
}
