package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.location.AddressInfo;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.QualifiedCoordinates;

/**
 * The places of one landmark store of the phone, a collection beside the favourites. Each landmark
 * with coordinates becomes an item with its name, description, position and address rows. The
 * collection is locked: its items are not edited as favourites are, only deleted from the store.
 */
public final class LandmarkList extends Entry {

    private final LandmarkStore store;
    /** The landmark of each item, at the same index. */
    private final Vector landmarks = new Vector();

    /** Reads the store's landmarks; a null store throws NullPointerException. */
    public LandmarkList(String name, LandmarkStore store) throws IOException {
        super(new Vector(), name, true);
        this.store = store;
        Enumeration found = store.getLandmarks();
        // getLandmarks gives null for a store without landmarks, and the loop then adds nothing.
        while (found != null && found.hasMoreElements()) {
            Landmark landmark = (Landmark) found.nextElement();
            QualifiedCoordinates coordinates = landmark.getQualifiedCoordinates();
            if (coordinates == null) {
                // A skipped landmark gets no item, which keeps items and landmarks index-aligned.
                continue;
            }
            AddressInfo info = landmark.getAddressInfo();
            String description = landmark.getDescription();
            // A null description becomes an empty string, and a landmark without address info gets
            // null address fields.
            items.addElement(new ContactItem((byte) 0, 0, landmark.getName(),
                    description == null ? "" : description,
                    UnitFormatter.radiansToFixed(coordinates.getLatitude()),
                    UnitFormatter.radiansToFixed(coordinates.getLongitude()),
                    info == null ? null : LandmarkStoreBase.extractAddressFields(info)));
            // Added right after its item, so both vectors keep the same index.
            landmarks.addElement(landmark);
        }
    }

    /**
     * Deletes the item's landmark from the store and drops the item. False when the item is not
     * here or the store refused.
     */
    public final boolean removeEntry(ImageItem2 item) {
        int index = items.indexOf(item);
        if (index == -1) {
            return false;
        }
        try {
            // The store is changed first. The vectors are trimmed only after it succeeds, so a
            // failed delete leaves the item in place.
            store.deleteLandmark((Landmark) landmarks.elementAt(index));
        } catch (IOException e) {
            return false;
        } catch (LandmarkException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
        // The same index is removed from both vectors to keep them aligned.
        items.removeElementAt(index);
        landmarks.removeElementAt(index);
        return true;
    }
}
