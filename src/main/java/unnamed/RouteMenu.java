/*
 * Shows the current search results ten rows per page and acts on the chosen row. onEnter picks up
 * settings.lastRequest and reloads its Vector only when the request object or its changeCount has
 * changed; update then redraws the page if a reset was flagged. fillItems builds each row's label
 * and a description with an optional distance from the GPS position, and subclasses show it
 * through addRow. The action methods store the selected SearchItem in a settings field and switch
 * pages through screenManager.
 */
package unnamed;

import java.util.Vector;

public abstract class RouteMenu extends PagedList {
    private Inventory category;
    private Vector items;
    private GpsReceiver gps;
    private int lastVersion;

    public RouteMenu() {
        this.gps = settings.gpsReceiver;
        this.pageId = 27;
    }

    @Override
    public boolean onEnter() {
        Inventory updated = settings.lastRequest;
        int mutationCounter = updated.changeCount;
        // Checking both the object and its changeCount catches a new request as well as one
        // changed in place; otherwise the cached list, cursor and total are kept.
        if (updated != this.category || this.lastVersion != mutationCounter) {
            this.category = updated;
            this.lastVersion = mutationCounter;
            this.cursor = this.category.getCount();
            this.total = this.category.getAmount();
            this.items = this.category.getCurrentList();
            // A heading with no hits holds no list; it is shown with no rows.
            if (this.items == null) {
                this.items = new Vector();
            }
            int mode = settings.menuIndex;
            // Only menu modes 0 and 1 send the view back to the first page; in other modes the
            // earlier pageOffset is kept.
            if (mode == 0 || mode == 1) {
                this.pageOffset = 0;
                this.jumped = true;
            }
            return true;
        }
        return true;
    }

    @Override
    public final void update() {
        // jumped is cleared after reloadPage, so the page is rebuilt once per reset and not on
        // every update.
        if (this.jumped) {
            reloadPage();
            this.jumped = false;
        }
    }

    @Override
    public final boolean onSelect() {
        if (!hasItems()) {
            return false;
        }
        // A true result from the superclass means it handled the selection itself, so no place
        // action runs.
        if (super.onSelect()) {
            return true;
        }
        SearchItem item = getSelectedItem();
        // stepCounter chooses the action: 0 runs selectTarget, 1 sets the start point with
        // zoomLevel 1, and any other value sets the end point; the last two need coordinates and
        // show an alert otherwise.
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
        screenManager.showAlert(Icons.getString((short) 74), Icons.getString((short) 317), 4);
    }

    public final void setAsStart() {
        if (!hasItems()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.setFromPoint(item);
        screenManager.showPage(3, false);
    }

    public final void setAsEnd() {
        if (!hasItems()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.setToPoint(item);
        screenManager.showPage(3, false);
    }

    public final void showOnMap() {
        if (!hasItems()) {
            return;
        }
        SearchItem item = getSelectedItem();
        Point p = new Point(item.latitude, item.longitude);
        settings.worldView.drawWaypoint(p, Icons.getPlaceIcon(2), true, 2);
        settings.lastCost = 4;
        screenManager.showPage(2, true);
    }

    public final void openEditor() {
        if (!hasItems()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.originPoint = item;
        selectItem(item);
    }

    private void selectItem(SearchItem item) {
        settings.currentPlace = item;
        // A Waypoint without a country code goes to page 13 with menuIndex 19 instead of page 6;
        // selectTarget does the same with 9 and 14.
        if ((item instanceof Waypoint) && ((Waypoint) item).countryCode == null) {
            settings.menuIndex = 19;
            screenManager.showPage(13, true);
            return;
        }
        screenManager.showPage(6, true);
    }

    public final void sendPlace() {
        if (!hasItems()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.homePoint = item;
        settings.menuIndex = 5;
        screenManager.showPage(24, true);
    }

    public final void selectTarget() {
        if (!hasItems()) {
            return;
        }
        SearchItem item = getSelectedItem();
        settings.currentPlace = item;
        if ((item instanceof Waypoint) && ((Waypoint) item).countryCode == null) {
            settings.menuIndex = 9;
            screenManager.showPage(13, true);
            return;
        }
        screenManager.showPage(14, true);
    }

    public final SearchItem getSelectedItem() {
        // items holds every hit, with page rows starting at pageOffset as fillItems shows, so the
        // lookup goes through absoluteIndex and not the row number.
        int index = absoluteIndex();
        return (SearchItem) this.items.elementAt(index);
    }

    @Override
    public final boolean canGoBack() {
        return false;
    }

    @Override
    public final void fillItems() {
        ItemTable source = settings.searchDescriptor;
        int selection = this.category.currentIndex;
        showHeader(source.getName(selection));
        // At most 10 rows are shown, starting at pageOffset.
        int rowCount = this.items.size() - this.pageOffset < 10 ? this.items.size() - this.pageOffset : 10;
        for (int index = 0; index < rowCount; index++) {
            SearchItem item = (SearchItem) this.items.elementAt(index + this.pageOffset);
            String label = item.displayName;
            if (label == null) {
                // A row with no displayName falls back to the image name of the current table
                // entry.
                label = source.getImageName(selection);
            }
            super.items[index] = label;
        }
        StringBuffer sb = new StringBuffer(20);
        for (int index = 0; index < rowCount; index++) {
            SearchItem item = (SearchItem) this.items.elementAt(index + this.pageOffset);
            sb.setLength(0);
            sb.append(item.getDescription());
            // The distance is added only with a GPS fix, no cp connection and an item with
            // coordinates; it is cut to an int before being formatted for settings.localeIndex.
            if (!this.gps.hasCpConnection() && this.gps.hasFix() && item.hasCoordinates) {
                sb.append(", ");
                float dist = UnitFormatter.approxDistanceDegrees(this.gps.encodedLon, this.gps.encodedLat, item.longitude, item.latitude);
                UnitFormatter.appendDistance(settings.localeIndex, (int) dist, sb);
            }
            // Each row pairs its description with the label from the first pass.
            addRow(sb.toString(), super.items[index], item.hasCoordinates);
        }
    }

    public abstract void addRow(String text, String imageName, boolean hasCoordinates);
}
