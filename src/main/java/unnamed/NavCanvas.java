package unnamed;

/**
 * Keeps the landmark store in step with the record list, so each insert or removal is passed on
 * after the list itself has changed.
 */
public final class NavCanvas extends RecordList {
	// stays null when the landmark classes are not available on the device
	private LandmarkStoreBase mapRenderer;
	
	public NavCanvas(int n) {
		super(n);
		try {
			mapRenderer = new LandmarkSaver();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}
	
	public final void insertSorted(ContactItem p) {
		super.insertSorted(p);
		if (this.mapRenderer != null) {
			this.mapRenderer.onAdded(p);
		}
	}

	public final void removeAt(ContactItem p, int i) {
		super.removeAt(p, i);
		if (this.mapRenderer != null) {
			this.mapRenderer.onRemoved(p);
		}
	}
	
	public final void removeRecordAt(ContactItem p, int i) {
		super.removeRecordAt(p, i);
		if (this.mapRenderer != null) {
			this.mapRenderer.onRemoved(p);
		}
	}
	
	public synchronized final void reload() {
		super.reload();
		if (this.mapRenderer != null) {
			this.mapRenderer.setEmpty(this.items.isEmpty());
		}
	}
}
