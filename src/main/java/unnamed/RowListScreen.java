package unnamed;

import java.util.Vector;

public abstract class RowListScreen extends ListScreenBase {
    public Inventory data;
    private Vector rows;

    public RowListScreen() {
        screenId = 27;
    }

    public final boolean onEnter() {
        data = settings.lastRequest;
        // Refreshes the list state from the last request each time the screen is entered.
        count = data.getCount();
        amount = data.getAmount();
        rows = data.getSecondList();
        return true;
    }

    public final void update() {
        int menuIndex;
        // Menu index 0 means a fresh entry, so paging restarts at the top.
        if ((menuIndex = settings.menuIndex) == 0) {
            offset = 0;
            needsRefresh = true;
        }
        if (needsRefresh) {
            refreshRows();
            needsRefresh = false;
        }
    }

    public final void fillRows() {
        ItemTable routeStore = settings.routeStore;
        int currentIndex = data.currentIndex;
        setHeader(routeStore.getName(currentIndex));
        int n = 10;
        // Shows at most 10 rows starting at offset, fewer on the last page.
        if (rows.size() - offset < 10) {
            n = rows.size() - offset;
        }
        String label;
        LabelPair entry;
        for (int i = 0; i < n; i++) {
            if ((label = (entry = (LabelPair) rows.elementAt(i + offset)).tag) == null) {
                // Rows without their own tag fall back to the store's extra text for the current
                // item.
                label = routeStore.getExtra(currentIndex);
            }
            values[i] = label;
        }
        StringBuffer buffer;
        buffer = new StringBuffer(20);
        for (int i = 0; i < n; i++) {
            entry = (LabelPair) rows.elementAt(i + offset);
            buffer.setLength(0);
            buffer.append(entry.getLabel());
            drawRow(buffer.toString(), values[i]);
        }
    }

    public abstract void drawRow(String label, String value);

    public final boolean onAction() {
        if (super.onAction()) {
            return true;
        }
        int selectedRow = getSelectedRow();
        data.selectEntry(selectedRow);
        settings.menuIndex = 1;
        screenManager.showPage(13, true);
        return true;
    }

    public final boolean canGoBack() {
        return false;
    }
}
