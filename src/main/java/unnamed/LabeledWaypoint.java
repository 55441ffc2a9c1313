/*
 * Waypoint whose description is its name cut at the first comma (character 44), followed by ", "
 * and the alternate name when one is present.
 */
package unnamed;

public final class LabeledWaypoint extends Waypoint {
    /**
     * Shared buffer, so getDescription is not reentrant across threads.
     */
    private static StringBuffer buffer = new StringBuffer();

    public LabeledWaypoint(String itemId, String name, String altName, int latitude, int longitude) {
        super(itemId, name, altName, latitude, longitude);
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        buffer.setLength(0);
        // For example, name "Main St, North" with alt name "Centre" gives "Main St, Centre".
        if (name.indexOf(44) != -1) {
            buffer.append(name.substring(0, name.indexOf(44)));
        } else {
            buffer.append(name);
        }
        if (altName != null) {
            buffer.append(", ");
            buffer.append(altName);
        }
        return buffer.toString();
    }
}
