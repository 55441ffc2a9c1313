/*
 * Holds a sorted vector of ContactItem records that is mirrored in UserDataStore and reported to
 * an optional ListScreen listener. Local edits and request-tagged updates all go through
 * insertSorted or the two removal helpers. Inserts ask the store first, while removals change the
 * vector first and then the store. A request id gate keeps out updates from older requests:
 * loadAll accepts only ids above currentRequest, and the tagged methods ignore any id other than
 * the current one.
 */
package unnamed;

import java.util.Vector;

public class RecordList extends Entry {

	private UserDataStore store;

	private Settings settings;

	private static RecordList instance;

	public boolean loading;

	public ListScreen listener;

	private int currentRequest;

	public RecordList(int capacity) {
		super(new Vector(capacity, 10), "Wayfinder", false);
		loading = false;
		settings = Settings.getInstance();
		store = UserDataStore.getInstance();
	}

	/**
	 * Lazy singleton: the first call loads the list from the store and sorts it once.
	 */
	public static final RecordList getInstance() {
		if (instance == null) {
			instance = UserDataStore.getInstance().loadFavorites();
			instance.reload();
		}
		return instance;
	}

	/**
	 * Prefers the NavCanvas subclass and falls back to a plain RecordList when that class cannot
	 * be loaded.
	 */
	public static final RecordList create(int capacity) {
		RecordList list = null;
		try {
			list = new NavCanvas(capacity);
		} catch (NoClassDefFoundError e) {
			list = new RecordList(capacity);
		}
		return list;
	}

	public synchronized void reload() {
		// Sorts the items of the shared instance in place.
		Registry.insertionSortVector(instance.items);
	}

	public final synchronized void onComplete(int requestId) {
		if (currentRequest == requestId) loading = false;
	}

	public final synchronized void addRecord(int requestId, int id, String name,
		String description, int latitude, int longitude, String[][] extras) {
		if (requestId != currentRequest) return;
		insertSorted(new ContactItem((byte)1, id, name, description, latitude, longitude, extras));
	}

	public final synchronized ContactItem createRecord(String name, String description, int latitude,
		int longitude, String[][] extras) {
		ContactItem record = new ContactItem((byte)0, 0, name, description, latitude, longitude, extras);
		insertSorted(record);
		settings.clearAccountName();
		return record;
	}

	public synchronized void insertSorted(ContactItem record) {
		int idx;
		// A -1 from the store ends the insert, leaving the vector and listener untouched.
		if ((idx = store.addFavorite(record)) == -1) return;

		record.index = idx;

		int i;
		// Scans back to the last item that the record scores at or after. With five items where
		// only index 2 and earlier score >= 0, i stops at 2 and the record goes in at 3. If none
		// match, or the list is empty, i ends at -1 and the record goes first. Equal items keep
		// their insertion order.
		for (i = items.size() - 1; i >= 0; i--) {
			if (record.score(items.elementAt(i)) >= 0) break;
		}
		i++;

		items.insertElementAt(record, i);
		if (listener != null) listener.insertItem(i, record);
	}

	public final synchronized boolean removeRecord(ContactItem record) {
		int idx;
		if ((idx = items.indexOf(record)) != -1) {
			removeAt(record, idx);
			settings.clearAccountName();
			return true;
		}
		return false;
	}

	public void removeAt(ContactItem record, int idx) {
		items.removeElementAt(idx);
		// The store's result becomes the record's new kind, so the removed record carries that
		// state afterwards.
		record.kind = store.updateFavorite(record);
		if (listener != null) listener.removeItem(idx);
	}

	public final synchronized boolean removeById(int requestId, int recordId) {
		if (requestId == currentRequest) for (int i = items.size() - 1; i >= 0; i--) {
			ContactItem record = (ContactItem)items.elementAt(i);
			if (record.id == recordId) {
				removeRecordAt(record, i);
				return true;
			}
		}
		return false;
	}

	public void removeRecordAt(ContactItem record, int idx) {
		items.removeElementAt(idx);
		record.kind = store.removeFavorite(record);
		if (listener != null) listener.removeItem(idx);
	}

	public final synchronized boolean loadAll(int requestId, RingBuffer ids, RingBuffer newItems,
		RingBuffer deletedIds) {
		// Requests must be strictly newer. With currentRequest 4, a call with 4 or 3 returns false
		// and changes nothing.
		if (requestId <= currentRequest) return false;

		currentRequest = requestId;
		loading = true;
		for (int i = 0, s = items.size(); i < s; i++) {
			// Kind 0 records, as createRecord makes them, are passed whole. Kind 1 records, as
			// addRecord makes them, are passed by id only.
			if (((ContactItem)items.elementAt(i)).kind == 0) {
				newItems.add(items.elementAt(i));
			} else if (((ContactItem)items.elementAt(i)).kind == 1) {
				deletedIds.add(String.valueOf(((ContactItem)items.elementAt(i)).id));
			}
		}
		return store.listFavoriteIds(ids);
	}

	public final synchronized boolean clearTemporary(int requestId) {
		if (requestId == currentRequest) {
			for (int i = items.size() - 1; i >= 0; i--) {
				ContactItem record = (ContactItem)items.elementAt(i);
				// Iterating backwards keeps the indices of items not yet visited valid while
				// removing.
				if (record.kind == 0) removeAt(record, i);
			}
			return store.clearFavorites();
		}
		return false;
	}

	public final void addRaw(ContactItem record) {
		// Appends without sorting, without a store update and without a listener call.
		items.addElement(record);
	}
}
