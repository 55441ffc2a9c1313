package javax.microedition.location;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stands in for LandmarkStore of the JSR-179 location API, which no registry serves. Landmarks and
 * categories are kept in memory while the program runs. The default store (name null) is the only
 * store: getInstance gives null for any name, and listLandmarkStores finds no named stores.
 */
public class LandmarkStore {

    private static final LandmarkStore DEFAULT_STORE = new LandmarkStore();

    private final Vector landmarks = new Vector();
    /** Category names of each landmark in this store, a Vector per landmark. */
    private final Hashtable categoriesOf = new Hashtable();
    private final Vector categories = new Vector();

    private LandmarkStore() {
    }

    public static LandmarkStore getInstance(String storeName) {
        return storeName == null ? DEFAULT_STORE : null;
    }

    /** Returns the names of the named stores: null, as there are none. */
    public static String[] listLandmarkStores() throws IOException {
        return null;
    }

    /** Every landmark in the store, or null when the store holds none. */
    public synchronized Enumeration getLandmarks() throws IOException {
        return landmarks.isEmpty() ? null : ((Vector) landmarks.clone()).elements();
    }

    /**
     * The landmarks in the category whose name equals the given name; a null argument does not
     * filter. Null when none matches.
     */
    public synchronized Enumeration getLandmarks(String category, String name) throws IOException {
        Vector found = new Vector();
        for (int i = 0; i < landmarks.size(); i++) {
            Landmark landmark = (Landmark) landmarks.elementAt(i);
            if (name != null && !name.equals(landmark.getName())) {
                continue;
            }
            if (category != null && !((Vector) categoriesOf.get(landmark)).contains(category)) {
                continue;
            }
            found.addElement(landmark);
        }
        return found.isEmpty() ? null : found.elements();
    }

    /**
     * Adds the landmark to this store, and to the category when one is given. A landmark already
     * in this store is only added to the category. The category must exist.
     */
    public synchronized void addLandmark(Landmark landmark, String category) throws IOException {
        if (landmark == null) {
            throw new NullPointerException("landmark");
        }
        if (category != null && !categories.contains(category)) {
            throw new IllegalArgumentException("no such category: " + category);
        }
        Vector ofLandmark = (Vector) categoriesOf.get(landmark);
        if (ofLandmark == null) {
            ofLandmark = new Vector();
            categoriesOf.put(landmark, ofLandmark);
            landmarks.addElement(landmark);
            landmark.owner = this;
        }
        if (category != null && !ofLandmark.contains(category)) {
            ofLandmark.addElement(category);
        }
    }

    /** Keeps the landmark's changed fields; it must be in this store. */
    public synchronized void updateLandmark(Landmark landmark) throws IOException, LandmarkException {
        if (landmark == null) {
            throw new NullPointerException("landmark");
        }
        if (landmark.owner != this) {
            throw new LandmarkException("landmark is not in this store");
        }
    }

    /** Removes the landmark from this store; one that is in no store is ignored. */
    public synchronized void deleteLandmark(Landmark landmark) throws IOException, LandmarkException {
        if (landmark == null) {
            throw new NullPointerException("landmark");
        }
        if (landmark.owner == null) {
            return;
        }
        landmarks.removeElement(landmark);
        categoriesOf.remove(landmark);
        landmark.owner = null;
    }

    /** Adds a category; one that exists already gives IllegalArgumentException. */
    public synchronized void addCategory(String categoryName) throws LandmarkException, IOException {
        if (categoryName == null) {
            throw new NullPointerException("category");
        }
        if (categories.contains(categoryName)) {
            throw new IllegalArgumentException("category exists: " + categoryName);
        }
        categories.addElement(categoryName);
    }
}
