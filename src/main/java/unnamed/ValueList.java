/*
 * An LCDUI List that keeps an int value for each row in a parallel array, so getSelectedValue
 * returns the value paired with the selected row.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ValueList extends List {

    private int[] values;

    public ValueList(String title, int type) {
        super(title, type);
        values = new int[10];
    }

    public final void addItem(String text, int value) {
        add(text, null, value);
    }

    public final void add(String text, Image image, int value) {
        int index = size();
        if (values.length <= index) {
            // The array grows by about a third plus four, so adding row 10 to a full array of 10
            // grows it to 17.
            int grown[] = new int[(index * 4) / 3 + 4];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        values[index] = value;
        append(text, image);
    }

    public final int getSelectedValue() {
        return values[getSelectedIndex()];
    }
}
