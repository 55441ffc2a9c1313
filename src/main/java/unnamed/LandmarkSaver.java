package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;

public class LandmarkSaver extends LandmarkStoreBase {
    // updates a landmark with the same name if one exists, otherwise adds a new one
    public void saveLandmark(LandmarkStore store, Landmark landmark) throws IOException {
        Enumeration enumeration;
        // A null enumeration counts the same as no match, so the landmark is added.
        if ((enumeration = queryLandmarks(store, null, landmark.getName())) == null || !enumeration.hasMoreElements()) {
            store.addLandmark(landmark, null);
        } else {
            // Only the first landmark with a matching name is updated. Any others with that name
            // stay as they are.
            Landmark existing = (Landmark) enumeration.nextElement();
            existing.setName(landmark.getName());
            existing.setDescription(landmark.getDescription());
            existing.setQualifiedCoordinates(landmark.getQualifiedCoordinates());
            existing.setAddressInfo(landmark.getAddressInfo());
            try {
                store.updateLandmark(existing);
            } catch (LandmarkException e) {
            }
        }
        Entry.refresh();
    }

    public LandmarkStore getStore(boolean restore) {
        // The restore flag has no effect, and the default store is always returned.
        return LandmarkStore.getInstance(null);
    }

    public final void onSaved(LandmarkStore store, Landmark landmark) {
        super.onSaved(store, landmark);
        Entry.refresh();
    }
}
