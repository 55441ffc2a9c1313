/*
 * Wraps the string array given to its constructor in a public field.
 */
package unnamed;

public final class AppContext {
    public AppContext(String[] items, int n) {
        this.items = items;
    }

    public final String[] items;
}
