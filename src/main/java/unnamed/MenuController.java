package unnamed;

import java.util.Enumeration;

/**
 * Base for a list screen over the current session's entries; subclasses supply the title, busy,
 * item and selection hooks.
 */
public abstract class MenuController extends BasePage {
    private int pendingState;
    public Entry session;

    public MenuController() {
        pendingState = 0;
        // Sets pageId from the landmark lists and the pending action before the screen is first
        // shown.
        reset();
    }

    public final void loadSession() {
        session = settings.getProfile();
        String title;
        if (Entry.hasLandmarkLists())
            title = session.name;
        else
            title = Icons.getString((short) 430);
        // A landmark collection (locked) gets the city-centre icon; the favourites get the place
        // icon and the list follows their changes.
        setTitle(title);
        setLocked(session.locked);
        // Only selected children are added; an empty session adds nothing.
        for (Enumeration enumeration = session.children(); enumeration.hasMoreElements();) {
            ImageItem2 item;
            if ((item = (ImageItem2) enumeration.nextElement()).isSelected())
                addItem(item.getName());
        }

    }

    public abstract void setTitle(String title);

    public abstract void setLocked(boolean locked);

    public abstract void addItem(String name);

    /**
     * While the start (stepCounter 1) or destination (2) is picked, the entry becomes that point;
     * otherwise it becomes homePoint and screen 5 opens.
     */
    public final void confirm() {
        if (hasSelection()) {
            ImageItem2 item = currentEntry();
            int step;
            if ((step = settings.stepCounter) != 0) {
                switch (step) {
                    case 1:
                        // zoomLevel 1: the start is a chosen point.
                        settings.zoomLevel = 1;
                        settings.setFromPoint(item);
                        screenManager.showPage(3, false);
                        break;

                    case 2:
                        settings.setToPoint(item);
                        screenManager.showPage(3, false);
                        break;
                }
            } else {
                settings.homePoint = item;
                screenManager.showPage(5, true);
            }
        }
    }

    public final void setAsStart() {
        if (hasSelection()) {
            settings.setFromPoint(currentEntry());
            screenManager.showPage(3, false);
        }
    }

    public final void setAsDestination() {
        if (hasSelection()) {
            settings.setToPoint(currentEntry());
            screenManager.showPage(3, false);
        }
    }

    public final void showOnMap() {
        if (hasSelection()) {
            ImageItem2 item = currentEntry();
            // Adds a marker at the entry's coordinates, then sets lastCost 4 (show a point) before
            // switching to screen 2.
            settings.worldView.drawWaypoint(new Point(item.getLatitude(), item.getLongitude()), Icons.getPlaceIcon(3), true, 3);
            settings.lastCost = 4;
            screenManager.showPage(2, true);
        }
    }

    public final void showPlace() {
        if (hasSelection()) {
            settings.homePoint = currentEntry();
            screenManager.showPage(5, true);
        }
    }

    public final void openDetails() {
        if (hasSelection()) {
            settings.homePoint = currentEntry();
            screenManager.showPage(24, true);
        }
    }

    public final void openMenu() {
        settings.menuIndex = 8;
        screenManager.showPage(13, true);
    }

    /**
     * Assumes getIndex is a valid index into session; callers check hasSelection first.
     */
    private ImageItem2 currentEntry() {
        return session.get(getIndex());
    }

    /**
     * pendingState 3 means a record list still loading is being prompted about; 2 means a removal
     * confirmation is waiting for handleInput.
     */
    public final void confirmRemove() {
        if (session instanceof RecordList) {
            if (((RecordList) session).loading) {
                pendingState = 3;
                screenManager.showError(Icons.getString((short) 69), Icons.getString((short) 306));
            } else {
                pendingState = 2;
                screenManager.showAlert(Icons.getString((short) 26), Icons.getString((short) 27), 6);
            }
        } else if (session instanceof LandmarkList) {
            pendingState = 2;
            screenManager.showAlert(Icons.getString((short) 26), Icons.getString((short) 27), 6);
        }
    }

    public abstract int getIndex();

    public abstract boolean hasSelection();

    public final void onRestore(int i) {
        reset();
    }

    /**
     * Landmark lists take precedence over a pending action; pageId is 30, then 3, then 0.
     */
    private void reset() {
        if (Entry.hasLandmarkLists()) {
            pageId = 30;
            return;
        }
        if (settings.stepCounter != 0) {
            pageId = 3;
            return;
        }
        pageId = 0;
    }

    /**
     * Key 0 confirms a removal while pendingState is 2, and key 2 dismisses the result prompt
     * while pendingState is 1. Returns false only when a follow-up prompt was shown.
     */
    public final boolean handleInput(int key) {
        if (key == 0 && pendingState == 2) {
            pendingState = 0;
            if (session instanceof RecordList) {
                ((RecordList) session).removeRecord((ContactItem) currentEntry());
                pendingState = 1;
                screenManager.showError(Icons.getString((short) 17), Icons.getString((short) 517));
                return false;
            }
            if (session instanceof LandmarkList) {
                // Page 1 is rebuilt only on a successful removal, but the result prompt is shown
                // either way.
                if (((LandmarkList) session).removeEntry(currentEntry()))
                    screenManager.retryPage(1);
                pendingState = 1;
                screenManager.showError(Icons.getString((short) 17), Icons.getString((short) 517));
                return false;
            }
        } else if (key == 2 && pendingState == 1) {
            pendingState = 0;
            screenManager.showPage(1, false);
        }
        return true;
    }
}
