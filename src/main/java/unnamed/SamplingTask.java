package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Track points waiting to be uploaded. They are kept in the locator store between runs (record 3)
 * and dropped once the server has taken a track upload.
 */
public final class SamplingTask {

    /**
     * Guarded by this object's lock, which every method that touches it takes.
     */
    private final Vector pending = new Vector();

    /** The instance restored at start-up and held by the settings, or null when none was stored. */
    public static final SamplingTask getInstance() {
        Settings settings = Settings.getInstance();
        return settings != null ? settings.tripHistory : null;
    }

    /**
     * Replaces the pending points with the stored ones, in the order writeTo wrote them. A zero or
     * negative count leaves the list empty. A read that fails part-way keeps the points read so
     * far.
     */
    public final synchronized void readFrom(DataInputStream in) throws IOException {
        pending.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            String name = in.readUTF();
            String description = in.readUTF();
            int latitude = in.readInt();
            int longitude = in.readInt();
            short flags = in.readShort();
            long timestamp = in.readLong();
            pending.addElement(new StoredRecord(name, description, latitude, longitude, flags, timestamp));
        }
    }

    /**
     * The count goes first so readFrom knows how many points follow. The field order must stay the
     * same as in readFrom.
     */
    public final synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(pending.size());
        for (int i = 0; i < pending.size(); ++i) {
            StoredRecord record = (StoredRecord) pending.elementAt(i);
            out.writeUTF(record.name);
            out.writeUTF(record.description);
            out.writeInt(record.latitude);
            out.writeInt(record.longitude);
            out.writeShort(record.flags);
            out.writeLong(record.timestamp);
        }
    }

    /** Called when a track upload has succeeded: the points it carried are no longer pending. */
    public final synchronized void drainPending() {
        pending.removeAllElements();
    }
}
