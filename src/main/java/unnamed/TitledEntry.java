package unnamed;

public final class TitledEntry extends SearchItem {

    public TitledEntry(String s, String s1, String s2, int i, int j) {
        super(s, s1, s2, i, j);
    }

    public final String getName() {
        return name;
    }

    /**
     * Gives name alone when altName is null, otherwise name "A" with altName "B" gives "A, B".
     */
    public final String getDescription() {
        if (altName == null) {
            return name;
        }
        return new StringBuffer().append(name).append(", ").append(altName).toString();
    }
}
