/*
 * Base for selectable list entries that hold an index and a receiver. activate hands the entry to
 * the receiver's attachSource only when isEnabled is true, which it is unless a subclass overrides
 * it.
 */
package unnamed;

public abstract class ListEntry {

	public int index;

	public GpsReceiver receiver;

	public abstract String getTitle();

	public String getSubtitle() {
		return null;
	}

	public ListEntry(int index, GpsReceiver receiver) {
		this.index = index;
		this.receiver = receiver;
	}

	public boolean isEnabled() {
		return true;
	}

	public final void activate() {
		if (isEnabled()) receiver.attachSource(this);
	}

	public abstract Lifecycle createNode();

}
