/*
 * An entry of order, index and label. score compares labels case-insensitively through the Scorer
 * interface, equals matches on index alone, and readFields and writeFields move the three fields
 * in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NamedItem implements Scorer {
    private int order;
    public int index;
    public String label;

    public NamedItem(int order, int index, String label) {
        this.order = order;
        this.index = index;
        this.label = label;
    }

    public NamedItem() {
    }

    @Override
    public final int score(Object o) {
        return CharBuffer.compareIgnoreCase(this.label, ((NamedItem) o).label);
    }

    /**
     * Two items with the same index are equal even if their labels or order differ, while score
     * looks only at labels.
     */
    public final boolean equals(Object o) {
        if (o != null && (o instanceof NamedItem)) {
            if (((NamedItem) o).index == this.index) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Reads int, int, UTF in the order writeFields writes them; changing one side alone breaks
     * stored data.
     */
    public final void readFields(DataInputStream is) throws IOException {
        this.order = is.readInt();
        this.index = is.readInt();
        this.label = is.readUTF();
    }

    public final void writeFields(DataOutputStream os) throws IOException {
        os.writeInt(this.order);
        os.writeInt(this.index);
        os.writeUTF(this.label);
    }
}
