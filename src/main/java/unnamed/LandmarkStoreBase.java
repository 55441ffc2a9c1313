package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.location.AddressInfo;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.QualifiedCoordinates;

import wmmg.MIDletBoot;

/**
 * Keeps one landmark store and a cached permission flag. Subclasses decide how a store is opened
 * and how a landmark is written.
 */
public abstract class LandmarkStoreBase {

    /**
     * Save a landmark to the landmark store if possible
     **/
    public final void onAdded(ImageItem2 item)
    {
        LandmarkStore store = landmarkStore;
        // Does nothing unless a store is open and all required permissions are granted.
        if (!isStoreReady()) {
            return;
        }
        String[][] fields = item.getRows();
        double latitude = UnitFormatter.fixedToRadians(item.getLatitude());
        double longitude = UnitFormatter.fixedToRadians(item.getLongitude());

        AddressInfo info = null;
        // Altitude and both accuracies are unknown, so NaN is passed for each.
        QualifiedCoordinates coordinates = new QualifiedCoordinates(latitude, longitude, Float.NaN, Float.NaN, Float.NaN);
        // Items without rows are saved with no address info.
        if (fields != null) {
            info = buildAddressInfo(fields);
        }
        // Names are cut to 32 characters here and again before every comparison, so a long name
        // still matches its stored copy.
        String name = truncateName(item.getName());

        Landmark landmark = new Landmark(name, item.getDescription(), coordinates, info);

        // I/O and argument failures drop the landmark silently. Only a security refusal changes
        // state: it clears the permission flag so the next call asks again.
        try {
            saveLandmark(store, landmark);
        } catch (IOException e) {
        } catch (SecurityException e) {
            // Looks like the user denied us permission to add a landmark.
            markUnavailable();
        } catch (IllegalArgumentException _ex) {
        }
    }

    /**
     * Save landmark to store
     * (overridden)
     * @param store
     * @param landmark
     * @throws IOException
     */
    public abstract void saveLandmark(LandmarkStore store, Landmark landmark) throws IOException;

    /**
     * Truncate name to 32 characters
     * @param name
     * @return
     */
    private String truncateName(String name)
    {
        // The name must not be null. For example, a 40-character name keeps only its first 32
        // characters.
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        return name;
    }

    /**
     * Removes the first landmark in the store that matches the item,
     * returns true if one was removed
     */
    public final boolean onRemoved(ImageItem2 item)
    {
        LandmarkStore store = landmarkStore;

        if (!isStoreReady()) {
            return false;
        }
        String name = truncateName(item.getName());
        // Queries by name only, in any category. A null result means the store could not be read.
        Enumeration landmarks = queryLandmarks(store, null, name);
        if (landmarks == null) {
            return false;
        }
        while (landmarks.hasMoreElements()) {
            Landmark landmark = (Landmark) landmarks.nextElement();
            QualifiedCoordinates coordinates = landmark.getQualifiedCoordinates();
            // Landmarks without coordinates can never match, so they are skipped.
            if (coordinates == null) {
                continue;
            }
            if (!matches(landmark, item)) {
                continue;
            }
            // Only the first match is removed, even if several landmarks share the name and
            // position.
            deleteLandmark(store, landmark);
            return true;
        }
        return false;
    }

    /**
     * get all landmarks, or filter by category and name
     * @param store
     * @param key
     * @param value
     * @return
     */
    public final Enumeration queryLandmarks(LandmarkStore store, String key, String value)
    {
        Enumeration landmarks = null;
        try {
            // With both arguments null every landmark is listed; otherwise the store leaves a null
            // argument unfiltered. Returns null on an I/O error, so callers must check.
            if (key == null && value == null) {
                landmarks = store.getLandmarks();
            } else {
                landmarks = store.getLandmarks(key, value);
            }
        } catch (IOException _ex) {
        }
        return landmarks;
    }

    /**
     * Delete a landmark from store
     *
     * @param store
     * @param landmark
     */
    public void deleteLandmark(LandmarkStore store, Landmark landmark)
    {
        try {
            store.deleteLandmark(landmark);
        } catch (IOException _ex) {
        } catch (LandmarkException _ex) {
        } catch (SecurityException _ex) {
            // Looks like the user denied us permission to delete a
            // landmark.
            markUnavailable();
        }
    }

    /**
     * Compare landmark with imageitem, true if name and coordinates is the same
     * @param landmark
     * @param item
     * @return
     */
    public final boolean matches(Landmark landmark, ImageItem2 item)
    {
        if (!truncateName(item.getName()).equals(truncateName(landmark.getName()))) {
            return false;
        }
        double latitude, longitude;
        QualifiedCoordinates coords = landmark.getQualifiedCoordinates();
        if (coords == null) {
            return false;
        }
        latitude = UnitFormatter.fixedToRadians(item.getLatitude());
        longitude = UnitFormatter.fixedToRadians(item.getLongitude());

        // The distance is in meters, so a landmark within 2 m of the item's position counts as the
        // same place.
        if (coords.distance(new Coordinates(latitude, longitude, Float.NaN)) < 2.0f) {
            return true;
        }
        return false;
    }

    /**
     * Open the landmark store if the required permissions are granted
     * @param restore
     */
    public final void openStore(boolean restore)
    {
        // No store is opened until every permission is granted. A refused open leaves the current
        // store as it was.
        if (!hasRequiredPermissions()) {
            return;
        }
        try {
            landmarkStore = getStore(restore);
        } catch (SecurityException _ex) {
            markUnavailable();
        }
    }

    /**
     * Get landmarkstore
     * @param restore
     * @return
     */
    public abstract LandmarkStore getStore(boolean restore);

    /**
     * Makes a favourite of a landmark read back from the store: its name, description, position
     * and address rows. A landmark without coordinates is skipped.
     */
    public void onSaved(LandmarkStore store, Landmark landmark)
    {
        QualifiedCoordinates coordinates = landmark.getQualifiedCoordinates();
        if (coordinates == null) {
            return;
        }
        AddressInfo info = landmark.getAddressInfo();
        String description = landmark.getDescription();
        RecordList.getInstance().createRecord(landmark.getName(), description == null ? "" : description,
                UnitFormatter.radiansToFixed(coordinates.getLatitude()),
                UnitFormatter.radiansToFixed(coordinates.getLongitude()),
                info == null ? null : extractAddressFields(info));
    }

    /**
     * Check state of landmarkstore
     * @return
     */
    private boolean isStoreReady()
    {
        if (landmarkStore == null || !hasRequiredPermissions()) {
            return false;
        }
        return true;
    }

    /**
     * Check permissions and mark ready if all are granted
     * @return
     */
    private boolean hasRequiredPermissions()
    {
        // A granted result is cached, so the platform is asked again only after markUnavailable or
        // while not yet granted.
        if (permissionsGranted) {
            return true;
        }
        // all three permissions must be granted
        Settings settings = Settings.getInstance();
        MIDletBoot midlet = settings.getMidlet();
        // All three permission results must be non-zero. If the first is zero, the flag is
        // returned and is still false.
        if (midlet.resolvePermission((short) 2) != 0) {
            if (midlet.resolvePermission((short) 0) == 0) {
                return false;
            }
            if (midlet.resolvePermission((short) 1) == 0) {
                return false;
            }
            permissionsGranted = true;
        }
        return permissionsGranted;
    }

    /**
     * quick way to tell we don't have permission
     */
    private void markUnavailable()
    {
        permissionsGranted = false;
    }

    /**
     * Transform the item's fields to addressinfo
     *
     * @param fields
     * @return
     */
    private AddressInfo buildAddressInfo(String[][] fields)
    {
        String zipCode = null;
        String state = null;

        String fullAddress = null;
        String houseNbr = null;
        String street = null;
        String zipArea = null;
        String phoneNbr = null;
        String url = null;

        AddressInfo info = new AddressInfo();
        // Rows are read in order, so the priority rules for phone and url depend on which rows
        // were seen earlier.
        for (int i = 0; i < fields.length; i++) {
            // Each row holds the value at index 1 and the field id at index 2. The id must not be
            // null.
            String name = fields[i][2]; //field id
            String value = fields[i][1]; //field data
            // phone_number always wins; mobile_phone is used only while no phone number has been
            // seen.
            if (name.equals("phone_number")) {
                phoneNbr = value;
            } else if ((phoneNbr == null && (name.equals("mobile_phone")))) {
                phoneNbr = value;
            } else if (name.equals("special_flag")) {
                // ignored
            } else if ((url == null && (name.equals(urlKey)))) { //only set url if not already set
                // Only the first url row is kept, but a wap_url row overrides it whatever the
                // order.
                url = value;
            } else if ((name.equals(wapUrlKey))) { //wap url always takes priority
                url = value;
            } else if ((name.equals(fullAddressKey))) {
                fullAddress = value;
            } else if ((name.equals(addressKey))) {
                street = value;
            } else if ((name.equals(houseNumberKey))) {
                houseNbr = value;
            } else if ((name.equals(stateKey))) {
                state = value;
            } else if ((name.equals(zipCodeKey))) {
                zipCode = value;
            } else if ((name.equals(zipAreaKey))) {
                zipArea = value;
            }
        }
        // Without a full address the house number and street are joined: "12" and "Main St" give
        // "12 Main St". A house number without a street is dropped.
        if (fullAddress == null) {
            if (houseNbr != null && street != null) {
                fullAddress = houseNbr + " " + street;
            } else if (street != null) {
                fullAddress = street;
            }
        }

        // Unset values are also written, as null, so every listed field is set on each call.
        info.setField(AddressInfo.STREET, fullAddress);
        info.setField(AddressInfo.POSTAL_CODE, zipCode);
        info.setField(AddressInfo.CITY, zipArea);
        info.setField(AddressInfo.STATE, state);
        info.setField(AddressInfo.PHONE_NUMBER, phoneNbr);
        info.setField(AddressInfo.URL, url);
        return info;
    }

    /**
     * Break down addressinfo to set of fields
     * @param info
     * @return
     */
    public static final String[][] extractAddressFields(AddressInfo info)
    {
        RingBuffer buf = new RingBuffer(2);
        // Field ids 2 through 7 are AddressInfo.STREET through AddressInfo.COUNTRY. These rows get
        // an empty id, since every reader of rows compares the id.
        for (int fieldId = 2; fieldId <= 7; fieldId++) {
            String value = info.getField(fieldId);
            if (value != null) {
                buf.add(makeFieldEntry(fieldId, value, ""));
            }
        }
        String value = info.getField(AddressInfo.PHONE_NUMBER);
        if (value != null) {
            // Phone and url rows carry the same ids that buildAddressInfo looks for.
            buf.add(makeFieldEntry(AddressInfo.PHONE_NUMBER, value, "phone_number"));
        }
        value = info.getField(AddressInfo.URL);
        if (value != null) {
            buf.add(makeFieldEntry(AddressInfo.URL, value, urlKey));
        }
        // Returns null rather than an empty array when the info has none of these fields.
        if (buf.count == 0) {
            return null;
        }
        String[][] fields = new String[buf.count][];
        buf.copyTo(fields);
        return fields;
    }

    /**
     * Construct a field entry: name, value, description
     * @param fieldId
     * @param value
     * @param id
     * @return
     */
    private static String[] makeFieldEntry(int fieldId, String value, String id)
    {
        // The label stays null for field ids with no text mapped.
        short nameCode = mapFieldIndex(fieldId);
        String label = null;
        if (nameCode != -1) {
            Settings settings = Settings.getInstance();
            IconLoader platform = settings.platform;
            label = platform.getString(nameCode);
        }
        // The layout is label, value, id, matching the indices read by buildAddressInfo.
        String[] entry = new String[3];
        entry[0] = label;
        entry[1] = value;
        entry[2] = id;
        return entry;
    }

    private static short mapFieldIndex(int fieldId)
    {
        short textId;
        // Returns -1 for any field id without a label.
        switch (fieldId) {
            default:
                textId = -1;
                break;
            case AddressInfo.STREET:
                textId = 486;
                break;
            case AddressInfo.POSTAL_CODE:
                textId = 487;
                break;
            case AddressInfo.COUNTY:
                textId = 489;
                break;
            case AddressInfo.CITY:
                textId = 488;
                break;
            case AddressInfo.STATE:
                textId = 490;
                break;
            case AddressInfo.COUNTRY:
                textId = 491;
                break;
            case AddressInfo.URL:
                textId = 492;
                break;
            case AddressInfo.PHONE_NUMBER:
                textId = 493;
                break;
        }
        return textId;
    }

    /**
     * Collect the usable landmark stores into dst
     * @param dst
     */
    public static final void collectLandmarks(RingBuffer dst)
    {
        Settings settings = Settings.getInstance();
        MIDletBoot midlet = settings.getMidlet();
        // Without this permission no stores are collected at all.
        if (midlet.resolvePermission((short) 0) == 0) {
            return;
        }
        // Collect the 'default' store explicitly.
        collectFromStore(null, dst);
        // listLandmarkStores does not include the default store, which is why it is collected
        // explicitly above.
        String[] storeNames = null;
        try {
            storeNames = LandmarkStore.listLandmarkStores();
        } catch (IOException _ex) {
        } catch (SecurityException _ex) {
        }
        if (storeNames != null) {
            for (int i = 0; i < storeNames.length; ++i) {
                String storeName = storeNames[i];
                // This one named store is always left out of the result.
                if (!storeName.equals("Wayfinder 7")) {
                    collectFromStore(storeName, dst);
                }
            }
        }
    }

    /**
     * Add the named store (null for the default store) to dst if usable
     * @param storeName
     * @param dst
     */
    private static void collectFromStore(String storeName, RingBuffer dst)
    {
        try {
            // A store that cannot be opened or read is skipped without affecting the others.
            LandmarkStore handle = LandmarkStore.getInstance(storeName);
            // The default store has no name, so a fixed display name is used for it.
            String name = storeName == null ? "Sony Ericsson" : storeName;
            LandmarkList list = new LandmarkList(name, handle);
            if (list.isValid()) {
                dst.add(list);
            }
        } catch (NullPointerException _ex) {
        } catch (IOException _ex) {
        } catch (SecurityException _ex) {
        }
    }
    private LandmarkStore landmarkStore;
    private boolean permissionsGranted;
    private static String fullAddressKey = "vis_full_address";
    private static String addressKey = "vis_address";
    private static String houseNumberKey = "vis_house_nbr";
    private static String zipAreaKey = "vis_zip_area";
    private static String zipCodeKey = "vis_zip_code";
    private static String stateKey = "state";
    private static String urlKey = "url";
    private static String wapUrlKey = "wap_url";
}
