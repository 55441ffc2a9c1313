package javax.microedition.pim;

/**
 * Stands in for Contact of the JSR-75 PIM API, which no registry serves: one entry of the phone's
 * address book, whose fields each hold a list of string values.
 */
public interface Contact {

    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int TEL = 115;

    /** The value at index of the field; an index beyond the values throws IndexOutOfBoundsException. */
    String getString(int field, int index);

    int countValues(int field);
}
