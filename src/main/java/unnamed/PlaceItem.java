/*
 * Search result for a place, described by its name and alternative name.
 */
package unnamed;

public final class PlaceItem extends SearchItem {
	
	public PlaceItem(int itemType, String itemId, String name, String altName, int lat, int lon) {
		super(itemId, name, altName, lat, lon);
	}

	public final String getName() {
		return name;
	}

	/**
	 * Name A and altName B give "A, B"; a null altName gives just the name.
	 */
	public final String getDescription() {
		if (altName == null) {
			return name;
		}
		return new StringBuffer().append(name).append(", ").append(altName).toString();
	}
}
