package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A collection of places: the favourites (RecordList) or a landmark store of the phone. The
 * statics keep the favourites as the default collection and the landmark stores found at start-up.
 */
public abstract class Entry {

    private static Entry defaultEntry;
    /**
     * Starts empty rather than null, so hasLandmarkLists and loadAll work before refresh runs.
     */
    private static Entry[] landmarkLists = new Entry[0];

    public final Vector items;
    public final String name;
    public boolean selected;
    public final boolean locked;

    public Entry(Vector items, String name, boolean locked) {
        this.items = items;
        this.name = name;
        this.locked = locked;
    }

    public final int count() {
        return items.size();
    }

    /** A collection with no places cannot be opened. */
    public boolean isValid() {
        return count() > 0;
    }

    public final ImageItem2 get(int index) {
        return (ImageItem2) items.elementAt(index);
    }

    public final Enumeration children() {
        return items.elements();
    }

    /** Looks up the phone's landmark stores; without the landmark API there are none. */
    public static final void refresh() {
        RingBuffer lists = new RingBuffer(2);
        try {
            LandmarkStoreBase.collectLandmarks(lists);
        } catch (NoClassDefFoundError e) {
        }
        // Stores collected before a NoClassDefFoundError are still kept, and the array is sized to
        // exactly the stores found.
        Entry[] found = new Entry[lists.count];
        lists.copyTo(found);
        // The array is replaced whole after it is filled, so a reader never sees it half built.
        landmarkLists = found;
    }

    public static final void setDefault(RecordList favourites) {
        defaultEntry = favourites;
    }

    public static final Entry getDefault() {
        return defaultEntry;
    }

    /** True when there is more than the default collection to choose from. */
    public static final boolean hasLandmarkLists() {
        return landmarkLists.length > 0;
    }

    /**
     * The default collection first, then the landmark stores; the one in use is marked selected.
     */
    public static final Entry[] loadAll() {
        Entry[] lists = landmarkLists;
        Entry[] all = new Entry[lists.length + 1];
        // setDefault must have run first, because a null default makes the loop below throw
        // NullPointerException.
        all[0] = defaultEntry;
        System.arraycopy(lists, 0, all, 1, lists.length);
        Entry current = Settings.getInstance().getProfile();
        for (int i = 0; i < all.length; ++i) {
            // Matching is by identity, so only the collection object that Settings returns is
            // marked.
            all[i].selected = all[i] == current;
        }
        return all;
    }
}
