/*
 * Both methods take the key that Filter.buildKey builds with its last flag false, overwrite its
 * first character with 'C' or 'c', and trim surrounding whitespace.
 */
package unnamed;

public final class NameFormatter {
    public static final String formatTitle(int index, String name, String suffix) {
        String res = Filter.buildKey(index, name, suffix, false);
        StringBuffer sb = new StringBuffer(res);
        // Replaces the first character; an empty result from Filter.buildKey makes setCharAt throw.
        sb.setCharAt(0, 'C');
        return sb.toString().trim();
    }

    public static final String formatLower(int index, String name, String suffix) {
        String res = Filter.buildKey(index, name, suffix, false);
        StringBuffer sb = new StringBuffer(res);
        // Lower-case counterpart of formatTitle, with the same empty-key rule.
        sb.setCharAt(0, 'c');
        return sb.toString().trim();
    }
}
