package unnamed;

/**
 * Text of the language number that map-description keys carry.
 */
public final class TypeCodes {

    /**
     * The plain decimal text, for example 12 gives "12" and -3 gives "-3".
     */
    public static final String toText(int type) {
        return Integer.toString(type);
    }
}
