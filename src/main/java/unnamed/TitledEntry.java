/*
 * Search result whose description is the name alone or, with an altName, "name, altName"; name "A"
 * and altName "B" give "A, B".
 */
package unnamed;

public final class TitledEntry extends SearchItem {

    public TitledEntry(String itemId, String name, String altName, int latitude, int longitude) {
        super(itemId, name, altName, latitude, longitude);
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        if (altName == null) {
            return name;
        }
        return new StringBuffer().append(name).append(", ").append(altName).toString();
    }
}
