package javax.microedition.location;

/**
 * Stands in for AddressInfo of the JSR-179 location API, which no registry serves: the textual
 * address fields of a place, each kept under its field id (null when not set).
 */
public class AddressInfo {

    public static final int STREET = 2;
    public static final int POSTAL_CODE = 3;
    public static final int CITY = 4;
    public static final int COUNTY = 5;
    public static final int STATE = 6;
    public static final int COUNTRY = 7;
    public static final int URL = 16;
    public static final int PHONE_NUMBER = 17;

    /** Field ids run from 1 to 17. */
    private final String[] fields = new String[18];

    public AddressInfo() {
    }

    public String getField(int field) {
        return fields[checkField(field)];
    }

    public void setField(int field, String value) {
        fields[checkField(field)] = value;
    }

    private static int checkField(int field) {
        if (field < 1 || field > 17) {
            throw new IllegalArgumentException("unknown address field " + field);
        }
        return field;
    }
}
