/*
 * Paged list, page 27, over the rows of settings.lastRequest. onEnter takes the count, amount and
 * rows, update jumps to the first page after a new search, and fillItems fills up to 10 rows per
 * page. Selecting a row records the entry, sets menuIndex to 1 and opens page 13.
 */
package unnamed;

import java.util.Vector;

public abstract class RowListScreen extends PagedList {
    public Inventory data;
    private Vector rows;

    public RowListScreen() {
        pageId = 27;
    }

    public final boolean onEnter() {
        data = settings.lastRequest;
        cursor = data.getCount();
        total = data.getAmount();
        rows = data.getSecondList();
        return true;
    }

    public final void update() {
        // menuIndex 0 marks a new search, so the list restarts on its first page.
        if (settings.menuIndex == 0) {
            pageOffset = 0;
            jumped = true;
        }
        if (jumped) {
            reloadPage();
            jumped = false;
        }
    }

    public final void fillItems() {
        ItemTable searchDescriptor = settings.searchDescriptor;
        int currentIndex = data.currentIndex;
        showHeader(searchDescriptor.getName(currentIndex));
        int rowCount = 10;
        // Shows at most 10 rows starting at pageOffset, fewer on the last page.
        if (rows.size() - pageOffset < 10) {
            rowCount = rows.size() - pageOffset;
        }
        String label;
        LabelPair entry;
        for (int i = 0; i < rowCount; i++) {
            if ((label = (entry = (LabelPair) rows.elementAt(i + pageOffset)).tag) == null) {
                // Rows without their own tag fall back to the store's image name for the current
                // item.
                label = searchDescriptor.getImageName(currentIndex);
            }
            items[i] = label;
        }
        StringBuffer buffer;
        buffer = new StringBuffer(20);
        // The second pass pairs each row's label with the value chosen in the first pass.
        for (int i = 0; i < rowCount; i++) {
            entry = (LabelPair) rows.elementAt(i + pageOffset);
            buffer.setLength(0);
            buffer.append(entry.getLabel());
            drawRow(buffer.toString(), items[i]);
        }
    }

    public abstract void drawRow(String label, String value);

    public final boolean onSelect() {
        if (super.onSelect()) {
            return true;
        }
        int selectedRow = absoluteIndex();
        data.selectEntry(selectedRow);
        // menuIndex 1 tells page 13 which request to run for the selected entry.
        settings.menuIndex = 1;
        screenManager.showPage(13, true);
        return true;
    }

    public final boolean canGoBack() {
        return false;
    }
}
