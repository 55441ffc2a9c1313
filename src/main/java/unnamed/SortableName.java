/*
 * Pairs a display name with a sort key and an optional tag. score orders entries by comparing sort
 * keys as Java strings, giving a negative result when this key sorts first, and the other object
 * must be a SortableName.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class SortableName implements Scorer{
    public final String name;
    public final String sortKey;
    public String tag;

    public SortableName(String name, String sortKey){
        this.name = name;
        this.sortKey = sortKey;
    }

    public SortableName(String name, String sortKey, String tag){
        this(name, sortKey);
        this.tag = tag;
    }

    public final int score(final Object other){
        return this.sortKey.compareTo(((SortableName)other).sortKey);
    }
}
