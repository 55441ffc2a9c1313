/*
 * Holds the id, names and encoded position of a search result, exposed through the Bounds getters;
 * subclasses give the name and description. hasCoordinates is worked out once in the constructor,
 * and equality depends only on itemId.
 */
package unnamed;

public abstract class SearchItem implements Bounds {
    public final String itemId;
    public final String name;
    public final String altName;
    public final int latitude;
    public final int longitude;
    public String displayName;
    public final boolean hasCoordinates;

    public SearchItem(String itemId, String name, String altName, int latitude, int longitude) {
        this.itemId = itemId;
        this.name = name;
        this.altName = altName;
        this.latitude = latitude;
        this.longitude = longitude;
        // 0,0 and out-of-range latitudes count as missing coordinates
        boolean valid = true;
        if (this.longitude == 0 && this.latitude == 0) {
            valid = false;
        } else if (this.latitude >= 1073741823 || this.latitude <= -1073741824) {
            valid = false;
        }

        this.hasCoordinates = valid;
    }

    public abstract String getName();

    public abstract String getDescription();

    public final int getLatitude() {
        return this.latitude;
    }

    public final int getLongitude() {
        return this.longitude;
    }

    public final String getLabel() {
        return this.getName();
    }

    /**
     * True only for another SearchItem holding the same itemId reference; names, displayName and
     * coordinates are ignored.
     */
    public final boolean equals(Object other) {
        return (other instanceof SearchItem && ((SearchItem) other).itemId == this.itemId);
    }
}
