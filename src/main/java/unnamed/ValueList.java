package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * values holds one int per list entry, at the same index.
 */
public final class ValueList extends List {

    private int[] values;

    public ValueList(String s, int i) {
        super(s, i);
        values = new int[10];
    }

    public final void addItem(String s, int i) {
        add(s, null, i);
    }

    public final void add(String s, Image image, int i) {
        int j = size();
        if (values.length <= j) {
            // Grows by about a third, e.g. 10 slots become 17.
            int grown[] = new int[(j * 4) / 3 + 4];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        values[j] = i;
        append(s, image);
    }

    public final int getSelectedValue() {
        // With no selection the index is -1, which throws here.
        return values[getSelectedIndex()];
    }
}
