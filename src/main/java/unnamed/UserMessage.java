package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A location received by SMS, kept in the usermessages store. kind 1 is a shared position (name
 * and message), kind 5 a shared place (name, place description and message). x and y are the MC2
 * latitude and longitude; description holds the message and label the place description.
 */
public final class UserMessage {

    public int recordId;
    public int kind;
    public String name;
    public String description;
    public String label;
    public int x;
    public int y;

    /**
     * Left empty so readFrom can fill it in.
     */
    public UserMessage() {
    }

    /** A shared position: the fields arrive as name, message. */
    public UserMessage(int kind, String sender, int x, int y, String name, String message) {
        // sender is not kept, and the place description is left empty.
        this(kind, x, y, name, message, "");
    }

    /**
     * A shared place: the six fields arrive in message order, name, -, place description, -, -,
     * message; the unused ones are empty.
     */
    public UserMessage(int kind, String sender, int x, int y, String name, String unused1,
            String placeDescription, String unused2, String unused3, String message) {
        // sender and the three unused fields are dropped.
        this(kind, x, y, name, message, placeDescription);
    }

    private UserMessage(int kind, int x, int y, String name, String description, String label) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.name = name;
        this.description = description;
        this.label = label;
    }

    /** The record id goes first, since the store hands records back without their ids. */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(recordId);
        out.writeInt(kind);
        // A null name, description or label makes writeUTF throw NullPointerException.
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeUTF(label);
        out.writeInt(x);
        out.writeInt(y);
    }

    /**
     * The field order must match writeTo exactly.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        recordId = in.readInt();
        kind = in.readInt();
        name = in.readUTF();
        description = in.readUTF();
        label = in.readUTF();
        x = in.readInt();
        y = in.readInt();
    }
}
