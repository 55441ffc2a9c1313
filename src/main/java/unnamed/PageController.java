package unnamed;

/**
 * Each instance reuses the last opener set on any page of this type, so the back target survives
 * leaving and reopening the page.
 */
public abstract class PageController extends BasePage {
    private static int lastOpener = 12;
    public SearchItem result;
    public String message = null;
    public String url = null;

    public abstract void addEntry(String key, String value);
    public abstract void setHasMessage(boolean visible);
    public abstract void setLinkEnabled(boolean enabled);
    public abstract int getFormWidth();
    public abstract void showDetails();
    public abstract void hideDetails();
    public abstract void addImageEntry(String label, byte[] imageBytes);

    public PageController() {
        this.pageId = lastOpener;
    }

    /**
     * Fills the page from settings.currentPlace, which must be non-null. Waypoints list their
     * translations; other results show only name and address.
     */
    public final boolean onEnter() {
        result = settings.currentPlace;
        if (result instanceof Waypoint) {
            Waypoint wp = (Waypoint) result;
            // A country code, when present, replaces the name in the first entry.
            addEntry(Icons.getString((short) 0), wp.countryCode != null ? wp.countryCode : wp.getName());
            String[][] translations = wp.translations;
            message = wp.note;
            setHasMessage(message != null);
            if (translations != null) {
                byte[] iconData = wp.iconData;
                for (int i = 0; i < translations.length; i++) {
                    // entries flagged "dont_show" are not listed
                    if (translations[i][2].equals("dont_show")) continue;
                    // The entry at sortIndex shows the waypoint's icon in place of its text value.
                    // A sortIndex outside the array means no entry is shown as an image.
                    if (wp.sortIndex != i) {
                        String label = translations[i][0];
                        String value = translations[i][1];
                        addEntry(label, value);
                        // the first entry flagged "url" becomes the link target
                        if (url == null && translations[i][2].equals("url")) {
                            url = value;
                        }
                        continue;
                    }
                    addImageEntry(translations[i][0], iconData);
                }
                // The link stays disabled when no listed entry is flagged "url". A "url" entry at
                // sortIndex is shown as an image and never sets the link.
                setLinkEnabled(url != null);
            } else {
                addEntry(null, Icons.getString((short) 183));
            }
        } else {
            // Resets any note left over from a waypoint loaded earlier, so showNote has nothing
            // to display.
            message = null;
            setHasMessage(false);
            setLinkEnabled(false);
            addEntry(Icons.getString((short) 0), result.getName());
            addEntry(Icons.getString((short) 1), result.getDescription());
        }
        // Details are offered only for results that carry coordinates, since showOnMap centres
        // the map on them.
        if (result.hasCoordinates) {
            showDetails();
        } else {
            hideDetails();
        }
        return super.onEnter();
    }

    /**
     * After an alert (the note, a link that fails to open) the page is shown again as it is:
     * onEnter would add every entry a second time.
     */
    public final boolean handleInput(int key) {
        screenManager.onPageShown(screenManager.getCurrentPage());
        return false;
    }

    public final void setAsStart() {
        settings.setFromPoint(result);
        screenManager.showPage(3, false);
    }

    public final void setAsEnd() {
        settings.setToPoint(result);
        screenManager.showPage(3, false);
    }

    public final void showOnMap() {
        WorldView wv = settings.worldView;
        Point point = new Point(result.latitude, result.longitude);
        wv.drawWaypoint(point, Icons.getPlaceIcon(2), true, 2);
        settings.lastCost = 4;
        screenManager.showPage(2, true);
    }

    public final void openEditor() {
        settings.originPoint = result;
        screenManager.showPage(6, true);
    }

    public final void sendPlace() {
        settings.homePoint = result;
        settings.menuIndex = 5;
        screenManager.showPage(24, true);
    }

    public final void showNote() {
        screenManager.showError(null, message);
    }

    public final void openUrl() {
        if (url != null) {
            screenManager.openUrl(url);
        }
    }

    /**
     * Also stores the opener for the next instance, which the constructor picks up.
     */
    public final void onRestore(int opener) {
        super.onRestore(opener);
        lastOpener = opener;
    }
}
