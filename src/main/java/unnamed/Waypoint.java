/*
 * Extends a search item with a country code, note, icon bytes, translation table and sort index,
 * and gives a display description that joins the name and the alternative name.
 */
package unnamed;

public class Waypoint extends SearchItem {
    
    public String countryCode, note = null;
    
    public byte[] iconData = null;
    
    public String[][] translations;
    
    public int sortIndex;

    public Waypoint(final String itemId, final String name, final String altName, final int latitude, final int longitude) {
        super(itemId, name, altName, latitude, longitude);
        // Starts at -1 until a caller assigns an index.
        this.sortIndex = -1;
    }

    public String getName() {
        return super.name;
    }

    public String getDescription() {
        // Example: name "Paris" with altName "France" gives "Paris, France"; a null or empty
        // altName gives the name alone.
        return super.altName != null && super.altName.length() != 0 ? (super.name + ", " + super.altName) : super.name;
    }

    public final synchronized boolean setIconData(final byte[] iconData) {
        this.iconData = iconData;
        return true;
    }

    /**
     * Both fields are replaced together under the lock, and the method always returns true.
     */
    public final synchronized boolean setTranslations(final String category, final String countryCode, final String[][] translations) {
        this.countryCode = countryCode;
        this.translations = translations;
        return true;
    }

}
