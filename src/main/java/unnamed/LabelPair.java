/*
 * Holds an indexed name with a primary and an optional secondary label. getLabel shows both as
 * "primary, secondary" unless the secondary is null or equal to the primary; for example, it gives
 * "Main St, Springfield".
 */
package unnamed;

public final class LabelPair{
    public final int index;
    public final String name;
    public final String primary;
    private final String secondary;
    public String tag;

    public LabelPair(int index, String name, String primary, String secondary){
        this.index = index;
        this.name = name;
        this.primary = primary;
        this.secondary = secondary;
    }

    public final String getLabel(){
        if (!this.primary.equals(this.secondary) && this.secondary != null){
            return this.primary + ", " + this.secondary;
        }
        return this.primary;
    }
}
