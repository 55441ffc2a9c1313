package unnamed;

import java.util.Vector;

public abstract class RouteMenu extends ListScreenBase {
    private Inventory currentTrack;
    private Vector items;
    private GpsReceiver displayFormat;
    private int lastVersion;

    public RouteMenu() {
        this.displayFormat = settings.tileLoader;
        this.pageId = 27;
    }

    @Override
    public boolean reload() {
        Inventory updated = settings.lastRequest;
        int mutationCounter = updated.changeCount;
        // Reloads only when the inventory object or its change counter differs from what was
        // cached.
        if (updated != this.currentTrack || this.lastVersion != mutationCounter) {
            this.currentTrack = updated;
            this.lastVersion = mutationCounter;
            this.count = this.currentTrack.getCount();
            this.amount = this.currentTrack.getAmount();
            this.items = this.currentTrack.getCurrentList();
            int mode = settings.menuIndex;
            // In modes 0 and 1 a new list also scrolls back to the top and queues a refresh.
            if (mode == 0 || mode == 1) {
                this.scrollOffset = 0;
                this.refreshPending = true;
            }
            return true;
        }
        // Both paths return true, so callers always treat the list as reloaded.
        return true;
    }

    @Override
    public final void processPending() {
        if (this.refreshPending) {
            refreshList();
            this.refreshPending = false;
        }
    }

    @Override
    public final boolean handleSelection() {
        if (!hasSelection()) {
            return false;
        }
        // The superclass gets first chance at the selection.
        if (super.handleSelection()) {
            return true;
        }
        SearchItem item = getSelectedItem();
        // stepCounter 0 picks a target; 1 sets the start and zoom level; any other value sets the
        // end. Modes other than 0 need coordinates.
        int mode = settings.stepCounter;
        if (mode != 0) {
            if (!item.hasCoordinates) {
                showError();
                return false;
            }
            if (mode == 1) {
                settings.zoomLevel = 1;
                setAsStart();
            } else {
                setAsEnd();
            }
        } else {
            selectTarget();
        }
        return true;
    }

    public final void showError() {
        screenManager.showMessage(icons.getText((short) 74), icons.getText((short) 317), 4);
    }

    public final void setAsStart() {
        if (!hasSelection()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.setStart(item);
        screenManager.showScreen(3, false);
    }

    public final void setAsEnd() {
        if (!hasSelection()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.setEnd(item);
        screenManager.showScreen(3, false);
    }

    public final void navigateTo() {
        if (!hasSelection()) {
            return;
        }
        SearchItem item = getSelectedItem();
        Point p = new Point(item.latitude, item.longitude);
        settings.routeController.centerOn(p, icons.getScale(2), true, 2);
        settings.lastCost = 4;
        screenManager.showScreen(2, true);
    }

    public final void setAsDestination() {
        if (!hasSelection()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.originPoint = item;
        selectItem(item);
    }

    private void selectItem(SearchItem item) {
        settings.currentPlace = item;
        // A waypoint without a country code goes to screen 13 first, with menuIndex recording
        // where to continue.
        if ((item instanceof Waypoint) && ((Waypoint) item).countryCode == null) {
            settings.menuIndex = 19;
            screenManager.showScreen(13, true);
            return;
        }
        screenManager.showScreen(6, true);
    }

    public final void setAsBreak() {
        if (!hasSelection()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.homePoint = item;
        settings.menuIndex = 5;
        screenManager.showScreen(24, true);
    }

    public final void selectTarget() {
        if (!hasSelection()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.currentPlace = item;
        if ((item instanceof Waypoint) && ((Waypoint) item).countryCode == null) {
            settings.menuIndex = 9;
            screenManager.showScreen(13, true);
            return;
        }
        screenManager.showScreen(14, true);
    }

    public final SearchItem getSelectedItem() {
        int index = getSelectedIndex();
        // The list index maps straight to items, so it must be in range of the current vector.
        return (SearchItem) this.items.elementAt(index);
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final void updateList() {
        ItemTable source = settings.routeStore;
        int selection = this.currentTrack.currentIndex;
        setTitle(source.getName(selection));
        // At most 10 rows are shown, starting at scrollOffset.
        int rowCount = this.items.size() - this.scrollOffset < 10 ? this.items.size() - this.scrollOffset : 10;
        for (int index = 0; index < rowCount; index++) {
            SearchItem item = (SearchItem) this.items.elementAt(index + this.scrollOffset);
            String label = item.displayName;
            if (label == null) {
                // A row with no displayName falls back to the extra text of the current table
                // entry.
                label = source.getExtra(selection);
            }
            this.rows[index] = label;
        }
        StringBuffer sb = new StringBuffer(20);
        for (int index2 = 0; index2 < rowCount; index2++) {
            SearchItem item2 = (SearchItem) this.items.elementAt(index2 + this.scrollOffset);
            sb.setLength(0);
            sb.append(item2.getAddress());
            // Distance is shown only with a GPS fix and no cp connection, and only for items that
            // have coordinates.
            if (!this.displayFormat.hasCpConnection() && this.displayFormat.hasFix() && item2.hasCoordinates) {
                sb.append(", ");
                float dist = UnitFormatter.approxDistanceDegrees(this.displayFormat.encodedLon, this.displayFormat.encodedLat, item2.longitude, item2.latitude);
                UnitFormatter.appendDistance(settings.localeIndex, (int) dist, sb);
            }
            addRow(sb.toString(), this.rows[index2], item2.hasCoordinates);
        }
    }

    public abstract void addRow(String str, String str2, boolean z);
}
