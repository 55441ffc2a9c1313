package unnamed;

/**
 * A position kept as a place: name, description, MC2 coordinates, the heading in flags (-1 when
 * there is none) and the time it was made, in milliseconds.
 */
public final class StoredRecord implements Bounds {

    /**
     * Name and description can be edited later; the position, heading and time are fixed once
     * made.
     */
    public String name;
    public String description;
    public final int latitude;
    public final int longitude;
    public final short flags;
    public final long timestamp;

    /**
     * The time is taken when the place is made.
     */
    public StoredRecord(String name, String description, int latitude, int longitude, short flags) {
        this(name, description, latitude, longitude, flags, System.currentTimeMillis());
    }

    /**
     * Used when restoring, so the stored time is kept instead of the current one.
     */
    StoredRecord(String name, String description, int latitude, int longitude, short flags,
            long timestamp) {
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.flags = flags;
        this.timestamp = timestamp;
    }

    public final int getLatitude() {
        return latitude;
    }

    public final int getLongitude() {
        return longitude;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }
}
