package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class UserDataStore {
	private static UserDataStore instance;

	private ServerConnector servers;
	private RecordStoreBuffer buffer = new RecordStoreBuffer(4000);

	/**
	 * Static, and opened by loadFavorites. The other favorite methods expect it to be open
	 * already.
	 */
	private static RecordStore favoritesStore;
	private RecordStore userdataStore;

	private boolean localMode = false;
	public String login = "";
	public String password = "";
	private int passwordVersion;

	public static final UserDataStore getInstance() {
		return instance;
	}

	/**
	 * Only the first call's ServerConnector is used. Later calls return the existing instance.
	 */
	public static final UserDataStore create(ServerConnector servers) {
		if(instance == null) {
			instance = new UserDataStore(servers);
		}
		return instance;
	}

	private UserDataStore(ServerConnector servers) {
		this.servers = servers;
		// Runs before any store is opened, because a version mismatch deletes that store, userdata
		// included.
		checkVersions();
		loadServerList(this.servers);
		try {
			openUserData();
			System.gc();
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		}
	}

	public final void setLocalMode(boolean localMode) {
		if(localMode) {
			setLogin("");
			Settings.getInstance().messageQueue.enqueue(new RequestTask(
			        7,
			        null, 90,
			        Settings.getInstance().platform.getString((short) 349)));
		} else {
			// Only the change from local to online reopens userdata and reloads top regions.
			// Calling again with false does nothing.
			if(this.localMode) {
				try {
					// The handle still open from before is closed first, so the store is open once.
					if(userdataStore != null) {
						try {
							userdataStore.closeRecordStore();
						} catch(RecordStoreNotOpenException e) {
						}
					}
					openUserData();
					loadTopRegions();
				} catch(RecordStoreException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.localMode = localMode;
	}

	public final void setLogin(String login) {
		if(login != null) {
			this.login = login;
		}
	}

	/**
	 * Returns -1 if version is not newer than the stored password version, and 0 after saving.
	 * Returns 1 when the login changed from a non-empty one; the per-user caches are then deleted.
	 * In local mode only the in-memory password changes.
	 */
	public final synchronized int saveLogin(int version, String login, String password) throws RecordStoreException {
		if(version <= passwordVersion) {
			return -1;
		}
		savePassword(version, password);
		if(localMode) {
			return 0;
		}
		String oldLogin = this.login;
		byte[] bytes = login.getBytes();
		userdataStore.setRecord(1, bytes, 0, bytes.length);

		this.login = login;
		Settings settings = Settings.getInstance();
		settings.saveDeviceId();
		saveSettings(settings);

		// Going from an empty login to a new one keeps the cached stores.
		if(!login.equals(oldLogin) && !"".equals(oldLogin)) {
			deleteStore("locator");
			deleteStore("topregions");
			deleteStore("userrights");
			deleteStore("searchdescriptor");
			return 1;
		}
		return 0;
	}

	/**
	 * Only a strictly newer version replaces the password. In local mode nothing is written to the
	 * store.
	 */
	public final synchronized boolean savePassword(int version, String password) throws RecordStoreException {
		if(version > passwordVersion) {
			if(!localMode) {
				byte[] bytes = password.getBytes();
				userdataStore.setRecord(2, bytes, 0, bytes.length);
			}
			this.password = password;
			passwordVersion = version;
			return true;
		}
		return false;
	}

	public final synchronized void clearUserData() {
		try {
			if(userdataStore != null) {
				try {
					userdataStore.closeRecordStore();
				} catch(RecordStoreNotOpenException e) {
				}
				// The handle is closed first because an open store cannot be deleted.
				RecordStore.deleteRecordStore("userdata");
				login = "";
				password = "";
				openUserData();
			}
		} catch(IOException e) {
		} catch(RecordStoreException e) {
		}
	}

	public final synchronized boolean hasNoCredentials() {
		// True when either the login or the password is empty.
		return login.length() == 0 || password.length() == 0;
	}

	private void openUserData() throws RecordStoreException, IOException {
		userdataStore = RecordStore.openRecordStore("userdata", true);
		// Record 1 must hold the login and record 2 the password. With fewer than 2 records the
		// store is rebuilt with two empty records, so setRecord(1) and setRecord(2) always have a
		// target.
		if(userdataStore.getNumRecords() < 2) {
			userdataStore.closeRecordStore();
			userdataStore = null;
			RecordStore.deleteRecordStore("userdata");
			userdataStore = RecordStore.openRecordStore("userdata", true);
			for(int i = 0; i < 2; ++i) {
				userdataStore.addRecord(null, 0, 0);
			}
		} else {
			DataInputStream stream = buffer.read(userdataStore, 1);
			if(stream.available() > 0) {
				// Strings use the platform default encoding, matching getBytes() in saveLogin and
				// savePassword.
				login = new String(buffer.toByteArray(), 0, stream.available());
			} else {
				login = "";
			}
			stream = buffer.read(userdataStore, 2);
			if(stream.available() > 0) {
				password = new String(buffer.toByteArray(), 0, stream.available());
			} else {
				password = "";
			}
		}
	}

	/**
	 * Version 10 stores one field per record, as an int field code followed by its data. Version 9
	 * stores one blob in record 2. Any other version goes through the version-8 layout; if that
	 * fails, the store is deleted and false is returned.
	 */
	public final synchronized boolean loadSettings(Settings settings) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("settings", false);
			int version = readVersion(store);
			if(version == 10) {
				RecordEnumeration en = store.enumerateRecords(null, null, false);
				while(en.hasNextElement()) {
					int id = en.nextRecordId();
					if(id != 1) {
						DataInputStream stream = buffer.read(store, id);
						int fieldCode = stream.readInt();
						settings.readField(fieldCode, stream);
					}
				}
			} else if(version == 9) {
				DataInputStream stream = buffer.read(store, 2);
				settings.readSettings(stream);
			} else if(!loadLegacySettings(store, settings)) {
				store.closeRecordStore();
				store = null;
				RecordStore.deleteRecordStore("settings");
				return false;
			}
		} catch(RecordStoreNotFoundException e) {
			return false;
		} catch(IOException e) {
			return false;
		} catch(RecordStoreException e) {
			return false;
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
		return true;
	}

	private boolean loadLegacySettings(RecordStore store, Settings settings) throws RecordStoreException, IOException {
		// Older layouts kept the settings version in record 2 of the versions store instead of
		// record 1 of settings.
		RecordStore versionStore = RecordStore.openRecordStore("versions", false);
		int version = buffer.read(versionStore, 2).readInt();
		versionStore.closeRecordStore();
		if(version == 8) {
			DataInputStream stream = buffer.read(store, 1);
			settings.readField(0, stream);
			if(stream.skipBytes(3) == 3) {
				settings.readField(1, stream);
			}
			stream = buffer.read(store, 2);
			if(stream.skipBytes(2) == 2) {
				settings.readField(27, stream);
			}
			settings.readField(3, buffer.read(store, 3));
			stream = buffer.read(store, 4);
			if(stream.skipBytes(2) == 2) {
				settings.readField(4, stream);
			}
			settings.readField(5, buffer.read(store, 5));
			settings.readField(6, buffer.read(store, 6));
			settings.readField(7, buffer.read(store, 7));
			settings.readField(8, buffer.read(store, 8));
			// Record 9 is not read. Fields 9, 12 and 13 come from records 10, 11 and 12.
			settings.readField(9, buffer.read(store, 10));
			settings.readField(12, buffer.read(store, 11));
			settings.readField(13, buffer.read(store, 12));
			return true;
		}
		return false;
	}

	public final synchronized void saveSettings(Settings settings) {
		RecordStore store = null;
		try {
			// Keeps the versions record for settings at 10 before the store is rewritten in the
			// version-10 layout.
			checkVersion("settings", 2, 10);
			store = recreateStore("settings", 10);
			int[] codes = Settings.fieldCodes;
			for(int i = 0; i < codes.length; ++i) {
				DataOutputStream stream = buffer.beginWrite();
				stream.writeInt(codes[i]);
				settings.writeField(codes[i], stream);
				// A record holding only the 4-byte field code means the field wrote nothing, so it
				// is not stored.
				if(buffer.size() > 4) {
					buffer.addRecord(store);
				}
			}
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final synchronized void loadLocator() {
		RecordStore store = null;
		try {
			store = openStore("locator", 2);
			DataInputStream stream = buffer.read(store, 2);
			Settings.getInstance().setGpsMode(stream.readInt());
		} catch(RecordStoreNotFoundException e) {
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final synchronized void saveLocator() {
		RecordStore store = null;
		try {
			store = recreateStore("locator", 2);
			buffer.beginWrite().writeInt(Settings.getInstance().gpsMode);
			buffer.addRecord(store);
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final synchronized SamplingTask loadLocatorInfo() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("locator", false);
			if(store.getNumRecords() < 3) {
				return null;
			}
			SamplingTask info = new SamplingTask();
			DataInputStream stream = buffer.read(store, 3);
			info.readFrom(stream);
			// Record 3 is consumed on read, so a saved SamplingTask is restored at most once.
			store.deleteRecord(3);
			return info;
		} catch(RecordStoreNotFoundException e) {
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
		return null;
	}

	public final synchronized void saveLocatorInfo() {
		SamplingTask info = SamplingTask.getInstance();
		if(info == null) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("locator", false);
			// Record IDs are never reused, so the next ID is 3 only while records 1 and 2 exist
			// and no record 3 was ever added. After loadLocatorInfo deletes record 3, the next ID
			// is 4 and nothing is saved until saveLocator recreates the store.
			if(store.getNextRecordID() == 3) {
				DataOutputStream stream = buffer.beginWrite();
				info.writeTo(stream);
				buffer.addRecord(store);
			}
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final synchronized void loadTopRegions() {
		RecordStore store = null;
		try {
			store = openStore("topregions", 4);
			DataInputStream stream = buffer.read(store, 2);
			Settings settings = Settings.getInstance();
			settings.routeLabel = stream.readUTF();
			// Record 3 is absent when the regions were saved as null, and then only the label is
			// restored.
			if(store.getNumRecords() >= 3) {
				stream = buffer.read(store, 3);
				int num = stream.readInt();
				NamedItem[] regions = new NamedItem[num];
				for(int i = 0; i < num; ++i) {
					regions[i] = new NamedItem();
					regions[i].readFields(stream);
				}
				settings.setRegions(regions);
				settings.restoreRecentRegions();
			}
		} catch(RecordStoreNotFoundException e) {
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final synchronized void saveTopRegions(NamedItem[] regions, String label) {
		if(localMode) {
			Settings settings = Settings.getInstance();
			settings.setRegions(regions);
			settings.pruneRecentRegions();
			settings.routeLabel = label;
			return;
		} else {
			RecordStore store = null;
			try {
				store = recreateStore("topregions", 4);
				DataOutputStream stream = buffer.beginWrite();
				stream.writeUTF(label);
				buffer.addRecord(store);
				Settings settings = Settings.getInstance();

				if(regions != null) {
					// Sorts the caller's array in place before it is written and handed to
					// Settings.
					Registry.insertionSort(regions);
					stream = buffer.beginWrite();
					stream.writeInt(regions.length);
					for(int i = 0; i < regions.length; ++i) {
						regions[i].writeFields(stream);
					}
					buffer.addRecord(store);
				}
				settings.setRegions(regions);
				settings.pruneRecentRegions();
				settings.routeLabel = label;
			} catch(RecordStoreException e) {
			} catch(IOException e) {
			} finally {
				if(store != null) {
					try {
						store.closeRecordStore();
					} catch(RecordStoreException e) {
					}
				}
			}
		}
	}

	public final synchronized void loadServerList(ServerConnector servers) {
		RecordStore store = null;
		try {
			store = openStore("serverlist", 1);
			servers.readState(buffer.read(store, 2));
		} catch(RecordStoreNotFoundException e) {
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final synchronized void saveServerList(ServerConnector servers) {
		RecordStore store = null;
		try {
			store = recreateStore("serverlist", 1);
			servers.writeState(buffer.beginWrite());
			buffer.addRecord(store);
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * The versions store holds one 4-byte int per record. Record 1 is for maps, 2 for settings, 3
	 * for userdata and 4 for favorites, and checkVersion uses these IDs. Unless exactly 4 records
	 * exist, versions, maps, favorites and providers are wiped and the defaults 8, 10, 2, 1 are
	 * added in that order, so they get IDs 1 to 4.
	 */
	private void checkVersions() {
		try {
			RecordStore store = RecordStore.openRecordStore("versions", true);
			if(store.getNumRecords() == 4) {
				checkVersion("maps", 1, 8);
				checkVersion("userdata", 3, 2);
				checkVersion("favorites", 4, 1);
			} else {
				store.closeRecordStore();
				String[] names = new String[] { "versions",
				        "maps",
				        "favorites",
				        "providers"
				};
				for(int i = 0; i < names.length; ++i) {
					try {
						RecordStore.deleteRecordStore(names[i]);
					} catch(RecordStoreException e) {
					}
				}
				store = RecordStore.openRecordStore("versions", true);
				buffer.beginWrite().writeInt(8);
				buffer.addRecord(store);
				buffer.beginWrite().writeInt(10);
				buffer.addRecord(store);
				buffer.beginWrite().writeInt(2);
				buffer.addRecord(store);
				buffer.beginWrite().writeInt(1);
				buffer.addRecord(store);
			}
			store.closeRecordStore();
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		}
	}

	/**
	 * A record that is not exactly 4 bytes counts as version -1, so it never matches. On a
	 * mismatch the named store is deleted and the new version is written, so the next open starts
	 * empty.
	 */
	private void checkVersion(String storeName, int recordId, int newVersion) throws RecordStoreException, IOException {
		RecordStore versionStore = RecordStore.openRecordStore("versions", false);
		int version = -1;
		if(versionStore.getRecordSize(recordId) == 4) {
			DataInputStream stream = buffer.read(versionStore, recordId);
			version = stream.readInt();
		}
		if(version != newVersion) {
			deleteStore(storeName);
			buffer.beginWrite().writeInt(newVersion);
			buffer.setRecord(versionStore, recordId);
		}
		versionStore.closeRecordStore();
	}

	public final synchronized RecordList loadFavorites() {
		RecordList favorites = null;
		RecordEnumeration en = null;
		try {
			favoritesStore = RecordStore.openRecordStore("favorites", true);
			favorites = RecordList.create(favoritesStore.getNumRecords());
			en = favoritesStore.enumerateRecords(null, null, false);
			while(en.hasNextElement()) {
				int id = en.nextRecordId();
				DataInputStream stream = buffer.read(favoritesStore, id);
				int kind = stream.readByte();
				if(kind != 2) {
					// Rewinds to the record start so readFields also reads the leading byte
					// checked above.
					stream.reset();
					ContactItem favorite = new ContactItem(id);
					favorite.readFields(stream);
					favorites.addRaw(favorite);
				}
			}
		} catch(RecordStoreFullException e) {
			reportStorageFull();
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(en != null) {
				en.destroy();
			}
		}
		return favorites;
	}

	/**
	 * Returns the new record ID, which callers use as the favorite's index, or -1 on failure.
	 */
	public final synchronized int addFavorite(ContactItem favorite) {
		try {
			DataOutputStream stream = buffer.beginWrite();
			favorite.writeFields(stream);
			return buffer.addRecord(favoritesStore);
		} catch(RecordStoreFullException e) {
			reportStorageFull();
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		}
		return -1;
	}

	private void reportStorageFull() {
		Settings.getInstance().screenController.showError("Error", "No more space in the RMS!!");
	}

	/**
	 * Returns 2 when replaced by a marker, 3 when deleted, and -1 for other kinds or on failure.
	 */
	public final synchronized byte updateFavorite(ContactItem favorite) {
		byte result = -1;
		try {
			if(favorite.kind == 1) {
				DataOutputStream stream = buffer.beginWrite();
				// Replaces the full favorite with a 5-byte marker (byte 2 plus an int id) at the
				// same record index. listFavoriteIds later returns these ids, and clearFavorites
				// deletes them.
				stream.writeByte(2);
				stream.writeInt(favorite.id);
				buffer.setRecord(favoritesStore, favorite.index);
				result = 2;
			} else if(favorite.kind == 0) {
				favoritesStore.deleteRecord(favorite.index);
				result = 3;
			}
		} catch(RecordStoreFullException e) {
			reportStorageFull();
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		}
		return result;
	}

	private void resetFavorites() {
		try {
			if(favoritesStore != null) {
				favoritesStore.closeRecordStore();
				favoritesStore = null;
				RecordStore.deleteRecordStore("favorites");
			}
			favoritesStore = RecordStore.openRecordStore("favorites", true);
		} catch(RecordStoreException e) {
			System.out.println("Unable to restart the favorite rs e= " + e);
		}

	}

	/**
	 * Only kind 1 is deleted. It returns 3 on success and -1 otherwise.
	 */
	public final synchronized byte removeFavorite(ContactItem favorite) {
		byte result = -1;
		try {
			if(favorite.kind == 1) {
				favoritesStore.deleteRecord(favorite.index);
				if(favoritesStore.getNumRecords() == 0) {
					// Once the last record is gone, the store is deleted and reopened, so record
					// IDs start again at 1.
					resetFavorites();
				}
				result = 3;
			}
		} catch(RecordStoreException e) {
		}
		return result;
	}

	public final synchronized boolean listFavoriteIds(RingBuffer ids) {
		RecordEnumeration en = null;
		try {
			en = favoritesStore.enumerateRecords(null, null, false);
			while(en.hasNextElement()) {
				int id = en.nextRecordId();
				DataInputStream stream = null;
				// A 5-byte record with a leading byte of 2 is a marker holding only an int id,
				// written by updateFavorite for kind 1. Other records are full ContactItem data.
				if(favoritesStore.getRecordSize(id) == 5 && (stream = buffer.read(
				        favoritesStore, id)).readByte() == 2) {
					ids.add(String.valueOf(stream.readInt()));
				}
			}
		} catch(RecordStoreFullException e) {
			reportStorageFull();
			return false;
		} catch(RecordStoreException e) {
			return false;
		} catch(IOException e) {
			return false;
		} finally {
			if(en != null) {
				en.destroy();
			}
		}
		return true;
	}

	public final synchronized boolean clearFavorites() {
		RecordEnumeration en = null;
		try {
			en = favoritesStore.enumerateRecords(null, null, false);
			while(en.hasNextElement()) {
				int id = en.nextRecordId();
				if(favoritesStore.getRecordSize(id) == 5) {
					int kind = buffer.read(favoritesStore, id).readByte();
					if(kind == 2) {
						favoritesStore.deleteRecord(id);
					}
				}
			}
		} catch(RecordStoreException e) {
			return false;
		} catch(IOException e) {
			return false;
		} finally {
			if(en != null) {
				en.destroy();
			}
		}
		return true;
	}

	/**
	 * A missing, short or different version record deletes the store. Callers then get a
	 * RecordStoreNotFoundException and treat the data as absent. On failure the store is already
	 * closed.
	 */
	private RecordStore openStore(String storeName, int version) throws RecordStoreException, IOException {
		RecordStore store = RecordStore.openRecordStore(storeName, false);
		try {
			int storedVersion = readVersion(store);
			if(storedVersion != version) {
				closeAndDelete(store, storeName);
				throw new RecordStoreNotFoundException("Found but with different version");
			}
			return store;
		} catch(RecordStoreException e) {
			closeAndDelete(store, storeName);
			throw e;
		}
	}

	public final PendingRequest loadUserRights() {
		RecordStore store = null;
		try {
			store = openStore("userrights", 2);
			DataInputStream stream = buffer.read(store, 2);
			PendingRequest rights = new PendingRequest();
			rights.readFrom(stream);
			return rights;
		} catch(RecordStoreNotFoundException e) {
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
		return null;
	}

	/**
	 * A null argument removes the stored rights entirely.
	 */
	public final void saveUserRights(PendingRequest rights) {
		if(rights == null) {
			try {
				deleteStore("userrights");
			} catch(RecordStoreException e) {
			}
		} else {
			RecordStore store = null;
			try {
				store = recreateStore("userrights", 2);
				DataOutputStream stream = buffer.beginWrite();
				rights.writeTo(stream);
				buffer.addRecord(store);
			} catch(RecordStoreFullException e) {
				reportStorageFull();
			} catch(RecordStoreException e) {
			} catch(IOException e) {
			} finally {
				if(store != null) {
					try {
						store.closeRecordStore();
					} catch(RecordStoreException e) {
					}
				}
			}
		}
	}

	public final void addUserMessage(UserMessage message) {
		RecordStore store = null;
		UserMessage[] messages = loadUserMessages();
		try {
			// Rebuilding the store renumbers messages to contiguous IDs 3 and up, and their
			// recordId fields are updated to match. Messages must therefore be loaded before this
			// call, since it deletes the store.
			store = recreateStore("usermessages", 0);
			DataOutputStream stream = buffer.beginWrite();
			int numMessages = messages != null ? messages.length : 0;
			// Record 2 is a placeholder so messages start at ID 3.
			stream.writeInt(0);
			buffer.addRecord(store);
			// messages are stored from record 3 on
			stream = buffer.beginWrite();
			if(messages != null) {
				for(int i = 0; i < numMessages; ++i) {
					messages[i].recordId = 3 + i;
					messages[i].writeTo(stream);
					buffer.addRecord(store);
					stream = buffer.beginWrite();
				}
			}
			message.recordId = 3 + numMessages;
			message.writeTo(stream);
			buffer.addRecord(store);
		} catch(RecordStoreFullException e) {
			reportStorageFull();
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final UserMessage[] loadUserMessages() {
		RecordStore store = null;
		UserMessage[] messages = null;
		try {
			store = RecordStore.openRecordStore("usermessages", false);
			int numRecords = store.getNumRecords();
			// With only the version record there are no messages, and null is returned.
			if(numRecords != 1) {
				DataInputStream stream = buffer.read(store, 1);
				int version = stream.readInt();
				switch(version) {
				case 0:
					// Leaves out the version record and the placeholder. For example, 5 records
					// give 3 messages, read from IDs above 2.
					numRecords -= 2;
					UserMessage[] loaded = new UserMessage[numRecords];
					RecordEnumeration en = store.enumerateRecords(null, null, false);
					int i = 0;
					while(en.hasNextElement()) {
						int id = en.nextRecordId();
						if(id > 2) {
							stream = buffer.read(store, id);
							UserMessage message = new UserMessage();
							message.readFrom(stream);
							loaded[i++] = message;
						}
					}
					messages = loaded;
					break;
				default:
					// An unknown version drops the store. Closing it again in finally then fails,
					// and that failure is ignored.
					store.closeRecordStore();
					RecordStore.deleteRecordStore("usermessages");
					break;
				}
			}
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
		return messages;
	}

	public final void deleteUserMessage(UserMessage message) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("usermessages", false);
			store.deleteRecord(message.recordId);
		} catch(RecordStoreException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * Record 1 of every versioned store is its version int, so payload records start at ID 2.
	 */
	private RecordStore recreateStore(String storeName, int version) throws RecordStoreException, IOException {
		deleteStore(storeName);
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		buffer.beginWrite().writeInt(version);
		buffer.addRecord(store);
		return store;
	}

	private int readVersion(RecordStore store) throws RecordStoreException, IOException {
		DataInputStream stream = buffer.read(store, 1);
		if(stream.available() != 4) {
			return -1;
		}
		return stream.readInt();
	}

	public static final void deleteStore(String storeName) throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch(RecordStoreNotFoundException e) {
		}
	}

	/**
	 * RMS refuses to delete an open store, so it is closed first. A store that is already closed
	 * or missing is not an error.
	 */
	public static final void closeAndDelete(RecordStore store, String storeName) throws RecordStoreException {
		if(store != null) {
			try {
				store.closeRecordStore();
			} catch(RecordStoreNotOpenException e) {
			}
		}
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch(RecordStoreNotFoundException e) {
		}
	}

	public final synchronized ItemTable loadSearchDescriptor() {
		ItemTable table = null;
		RecordStore store = null;
		try {
			store = openStore("searchdescriptor", 4);
			DataInputStream stream = buffer.read(store, 2);
			ItemTable loaded = new ItemTable();
			loaded.readFrom(stream);
			table = loaded;
		} catch(RecordStoreNotFoundException e) {
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
		return table;
	}

	public final synchronized void saveSearchDescriptor() {
		ItemTable table = Settings.getInstance().searchDescriptor;
		if(table == null) {
			return;
		}
		RecordStore store = null;
		try {
			store = recreateStore("searchdescriptor", 4);
			table.writeTo(buffer.beginWrite());
			buffer.addRecord(store);
		} catch(RecordStoreException e) {
		} catch(IOException e) {
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch(RecordStoreException e) {
				}
			}
		}
	}

	public final void clearSearchCache() {
		try {
			deleteStore("topregions");
			deleteStore("searchdescriptor");
		} catch(RecordStoreException e) {
		}
	}

}
