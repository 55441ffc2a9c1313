package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Part of the stand-in for the JSR-75 PIM API: one contact of the contacts file, a line
 * "name;tel:NUMBER;email:ADDRESS..." (see PIM). Unknown entries are skipped.
 */
final class FileContact implements Contact {

    /** The values of each field, a Vector of Strings per field id. */
    private final Hashtable fields = new Hashtable();

    FileContact(String line) {
        String[] parts = line.split(";");
        add(FORMATTED_NAME, parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.startsWith("tel:")) {
                add(TEL, part.substring(4).trim());
            } else if (part.startsWith("email:")) {
                add(EMAIL, part.substring(6).trim());
            }
        }
    }

    private void add(int field, String value) {
        Integer key = Integer.valueOf(field);
        Vector values = (Vector) fields.get(key);
        if (values == null) {
            values = new Vector();
            fields.put(key, values);
        }
        values.addElement(value);
    }

    public String getString(int field, int index) {
        Vector values = (Vector) fields.get(Integer.valueOf(field));
        // An unknown field id also gives IndexOutOfBoundsException here. JSR-75 throws
        // IllegalArgumentException for an unsupported field.
        if (values == null || index < 0 || index >= values.size()) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return (String) values.elementAt(index);
    }

    public int countValues(int field) {
        Vector values = (Vector) fields.get(Integer.valueOf(field));
        return values == null ? 0 : values.size();
    }
}
