package unnamed;

/**
 * Each instance reuses the last level set on any page of this type, so the zoom survives leaving
 * and reopening the page.
 */
public abstract class PageController extends BasePage {
    private static int cachedLevel = 12;
    public SearchItem result;
    public String message = null;
    public String url = null;

    public abstract void addEntry(String key, String value);
    public abstract void setHasMessage(boolean visible);
    public abstract void setLinkEnabled(boolean enabled);
    public abstract int getMode();
    public abstract void showDetails();
    public abstract void hideDetails();
    public abstract void addImageEntry(String label, byte[] imageBytes);

    public PageController() {
        this.level = cachedLevel;
    }

    /**
     * Fills the page from game.softKeys, which must be non-null. Waypoints list their
     * translations; other results show only name and address.
     */
    public final boolean load() {
        result = game.softKeys;
        if (result instanceof Waypoint) {
            Waypoint wp = (Waypoint) result;
            // A country code, when present, replaces the name in the first entry.
            addEntry(icons.get((short) 0), wp.countryCode != null ? wp.countryCode : wp.getNameText());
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
                addEntry(null, icons.get((short) 183));
            }
        } else {
            // Resets any note left over from a waypoint loaded earlier, so showTitle has nothing
            // to display.
            message = null;
            setHasMessage(false);
            setLinkEnabled(false);
            addEntry(icons.get((short) 0), result.getNameText());
            addEntry(icons.get((short) 1), result.getAddress());
        }
        // Details are offered only for results that carry coordinates, since openDetails centres
        // the map on them.
        if (result.hasCoordinates) {
            showDetails();
        } else {
            hideDetails();
        }
        return super.load();
    }

    public final void confirm() {
        game.save(result);
        screenManager.show(3, false);
    }

    public final void cancel() {
        game.remove(result);
        screenManager.show(3, false);
    }

    public final void openDetails() {
        WorldView wv = game.worldView;
        Point point = new Point(result.latitude, result.longitude);
        wv.showAt(point, icons.getLabel(2), true, 2);
        game.nextPage = 4;
        screenManager.show(2, true);
    }

    public final void openSettings() {
        game.selectedResult = result;
        screenManager.show(6, true);
    }

    public final void openRoute() {
        game.routeTarget = result;
        game.pendingMode = 5;
        screenManager.show(24, true);
    }

    public final void showTitle() {
        screenManager.showText(message);
    }

    public final void openUrl() {
        if (url != null) {
            screenManager.openUrl(url);
        }
    }

    /**
     * Also stores the level for the next instance, which the constructor picks up.
     */
    public final void setLevel(int level) {
        super.setLevel(level);
        cachedLevel = level;
    }
}
