package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One switch group of the server list: its type (0 server, 1 backup, 2 config, 3 map, -2 unknown),
 * the switch threshold the server sent, and the group's URLs in the order they are tried.
 */
public final class ServerEntry {

    public int type;
    private int threshold;
    private String[] urls;

    /**
     * An unknown group with no URLs; getUrls then yields nothing.
     */
    public ServerEntry() {
        this(-2, 0, new String[0]);
    }

    public ServerEntry(int type, int threshold, String[] urls) {
        this.type = type;
        this.threshold = threshold;
        this.urls = urls;
    }

    /** A fresh enumeration of the URLs on every call. */
    public final Enumeration getUrls() {
        // Builds from a copy, so callers cannot reorder or change the group's array.
        Vector list = new Vector(urls.length);
        for (int i = 0; i < urls.length; ++i) {
            list.addElement(urls[i]);
        }
        return list.elements();
    }

    /** Only server groups take the client's XML requests. */
    public final boolean isServer() {
        return type == 0;
    }

    /** Backup groups are used without keeping the login they hand out. */
    public final boolean isBackup() {
        return type == 1;
    }

    /**
     * Same layout as writeTo: type, threshold, URL count, URLs. A negative count throws
     * NegativeArraySizeException.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        type = in.readInt();
        threshold = in.readInt();
        urls = new String[in.readInt()];
        for (int i = 0; i < urls.length; ++i) {
            urls[i] = in.readUTF();
        }
    }

    /**
     * Must stay in step with readFrom.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(type);
        out.writeInt(threshold);
        out.writeInt(urls.length);
        for (int i = 0; i < urls.length; ++i) {
            out.writeUTF(urls[i]);
        }
    }
}
