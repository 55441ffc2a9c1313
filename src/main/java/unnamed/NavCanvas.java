/*
 * Extends the record list so that each insert and each removal is also passed to a landmark store.
 * A reload reopens that store with a flag for whether the list is now empty. When the landmark
 * classes cannot be loaded, the list works on its own.
 */
package unnamed;

public final class NavCanvas extends RecordList {
	// stays null when the landmark classes are not available on the device
	private LandmarkStoreBase landmarkStore;
	
	public NavCanvas(int n) {
		super(n);
		try {
			landmarkStore = new LandmarkSaver();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}
	
	public final void insertSorted(ContactItem p) {
		super.insertSorted(p);
		if (this.landmarkStore != null) {
			this.landmarkStore.onAdded(p);
		}
	}

	public final void removeAt(ContactItem p, int i) {
		super.removeAt(p, i);
		if (this.landmarkStore != null) {
			this.landmarkStore.onRemoved(p);
		}
	}
	
	public final void removeRecordAt(ContactItem p, int i) {
		super.removeRecordAt(p, i);
		if (this.landmarkStore != null) {
			this.landmarkStore.onRemoved(p);
		}
	}
	
	public synchronized final void reload() {
		super.reload();
		if (this.landmarkStore != null) {
			// This runs after super.reload, so isEmpty reflects the items just reloaded, not the
			// ones held before.
			this.landmarkStore.openStore(this.items.isEmpty());
		}
	}
}
