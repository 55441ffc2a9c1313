/*
 * Stores byte arrays by string key within maxSize bytes: put and store keep new entries in an
 * in-memory Hashtable, and when the next one would overflow, compact writes them all to the
 * current page in one writeData call and adds each one's page, position, length and stamp to the
 * RecordCache2 index. get checks memory first, then reads through the index, keeping one cached
 * block when persistent is set. load must run first, because it creates the index and sets loaded,
 * and compact does nothing until then. flush writes the index out and closes the store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A size-limited key/byte store: new entries stay in memory until compact writes them out as one
 * data block and adds an index record per entry to the RecordCache2.
 */
public abstract class PersistentCache {
	/**
	 * Pending entries: key mapped to an Object[3] holding the key, the data bytes and an int[1]
	 * stamp.
	 */
	private Hashtable entries;
	/**
	 * Bytes counted against maxSize: pending data plus, after load, the size of the page already
	 * stored.
	 */
	private int totalSize;
	public final int maxSize;
	private final boolean persistent;
	private RecordCache2 entryIndex;
	/**
	 * True when the current page already holds data, so compact appends after it instead of
	 * starting at position 0.
	 */
	private boolean pageHasData;
	private boolean loaded;
	/**
	 * lastBlock holds the whole block whose id is blockId; -128 means no block is cached.
	 */
	private byte[] lastBlock;
	private byte blockId;

	public PersistentCache(String cacheName, int maxSize, boolean persistent) {
		this.entries = new Hashtable();
		this.totalSize = 0;
		this.entryIndex = null;
		this.pageHasData = false;
		this.blockId = -128;
		this.maxSize = maxSize;
		this.persistent = persistent;
	}

	public final boolean load() {
		if (!this.openStore()) {
			return false;
		}
		this.entryIndex = new RecordCache2();
		byte[] data;
		if ((data = this.readAll()) != null) {
			// A non-empty page turns on pageHasData, so later records are placed after the data
			// already stored.
			this.setTotalSize(this.getPageSize());
			int length = 0;
			// each record: 13 header bytes, then the key up to a zero byte
			for (int i = 0; i < data.length; i++) {
				// Records are separated by a zero byte: for key "ab" the header takes 13 bytes, i
				// stops on the zero at offset+15, length is 15, and the loop's i++ moves past the
				// zero to the next record.
				int offset = i;
				i += 13;
				// A trailing fragment shorter than the header ends the scan.
				if (i >= data.length) {
					System.out.println("break");
					break;
				}
				while (data[i] != 0) {
					i = i + 1;
				}
				length = i - offset;
				byte[] recordData = new byte[length];
				System.arraycopy(data, offset, recordData, 0, length);
				this.entryIndex.load(recordData);
			}
		}
		this.loaded = true;
		return true;
	}

	public abstract boolean openStore();

	public abstract byte[] readAll();

	/**
	 * compact(true) writes the pending entries without clearing them; the serialized index then
	 * goes out through writeBlock, and clearing loaded stops any compact until the next load.
	 */
	public final synchronized void flush() {
		this.compact(true);
		if (this.entryIndex != null) {
			this.writeBlock(this.entryIndex.serialize());
		}
		this.closeStore();
		if (this.persistent) {
			this.resetBlock();
		}
		this.loaded = false;
	}

	public abstract void writeBlock(byte[] bytes);

	public abstract void closeStore();

	/**
	 * Empties both memory and store, then reloads so the index and the loaded flag are ready
	 * again.
	 */
	public final void reset() {
		this.flush();
		this.clearEntries();
		this.clearStore();
		this.load();
	}

	public abstract void clearStore();

	/**
	 * Removing from the index first also drops keys already written out; totalSize falls only for
	 * pending entries.
	 */
	public final synchronized void remove(String key) {
		this.entryIndex.remove(key);

		Object[] entryData;
		if ((entryData = (Object[]) this.entries.get(key)) == null) {
			return;
		}
		byte[] data;
		if ((data = (byte[]) entryData[1]) != null) {
			this.totalSize -= data.length;
		}
		this.entries.remove(key);
	}

	/**
	 * Returns false only for data larger than maxSize; a key already present, pending or indexed,
	 * is kept and reported as success without its data being replaced.
	 */
	public final synchronized boolean put(String key, byte[] data, int stamp) {
		if (data.length > this.maxSize) {
			return false;
		}
		if (this.contains(key)) {
			return true;
		}
		return this.putEntry(key, data, stamp);
	}

	private boolean putEntry(String key, byte[] data, int stamp) {
		boolean removed = false;
		Object[] entryData;
		if ((entryData = (Object[]) this.entries.get(key)) != null) {
			byte[] oldData = (byte[]) entryData[1];
			this.entries.remove(key);
			this.totalSize -= oldData.length;
			removed = true;
		}
		if (!removed) {
			this.entries.remove(key);
			this.entryIndex.remove(key);
		}
		// Example: with maxSize 100, totalSize 90 and 20 new bytes, compact runs first, the
		// pending entries are cleared, and the new entry starts a fresh count of 20.
		if (data.length + this.totalSize > this.maxSize) {
			this.compact(false);
		}
		Object[] newEntryData = new Object[3];
		newEntryData[0] = key;
		newEntryData[1] = data;
		newEntryData[2] = new int[] {stamp};
		this.entries.put(key, newEntryData);
		this.totalSize += data.length;
		return true;
	}

	private void compact(boolean forceCompact) {
		if (!this.loaded) {
			return;
		}
		Enumeration enumElements;
		if ((enumElements = this.entries.elements()) == null) {
			return;
		}
		int offset = 0;
		int pagePosition;
		// With data in the page, positions continue after the existing data; otherwise they start
		// at 0 in a new block.
		if (this.pageHasData) {
			pagePosition = this.getPageSize();
		} else {
			pagePosition = 0;
		}
		// The page id is read before writing and goes into byte 12 of every record built here.
		byte page = this.getCurrentPage();
		ByteArrayOutputStream out = new ByteArrayOutputStream(this.totalSize);
		while (enumElements.hasMoreElements()) {
			Object[] entryData;
			String key = (String) (entryData = (Object[]) enumElements.nextElement())[0];
			byte[] data = (byte[]) entryData[1];
			int entryStamp = ((int[]) entryData[2])[0];
			byte[] keyBytes = key.getBytes();
			byte[] record = new byte[13 + keyBytes.length];
			int dataLength = data.length;
			int position;
			if (this.pageHasData) {
				position = pagePosition;
			} else {
				position = offset;
			}
			// big-endian position, length and stamp
			int i = 3;
			while (i >= 0) {
				record[i] = (byte) (position & 0xFF);
				position >>= 8;
				record[i + 4] = (byte) (dataLength & 0xFF);
				dataLength >>= 8;
				record[i + 8] = (byte) (entryStamp & 0xFF);
				entryStamp >>= 8;
				i--;
			}
			record[12] = page;
			System.arraycopy(keyBytes, 0, record, 13, keyBytes.length);
			this.entryIndex.load(record);
			try {
				out.write(data);
			} catch (IOException e) {
			}
			offset += data.length;
			pagePosition += data.length;
		}
		// All pending data goes out in one call, appended when the page already has data; the
		// cached block is then dropped because its contents may have changed.
		this.writeData(out.toByteArray(), this.pageHasData);
		if (this.persistent) {
			this.resetBlock();
		}
		// Without forceCompact, the pending entries are cleared, the page is truncated, and index
		// entries whose type equals getCurrentPage after truncate are removed.
		if (!forceCompact) {
			this.clearEntries();
			this.truncate();
			this.entryIndex.removeByType(this.getCurrentPage());
		}
	}

	public abstract int getPageSize();

	public abstract byte getCurrentPage();

	public abstract void writeData(byte[] data, boolean append);

	public abstract void truncate();

	public final synchronized boolean contains(String key) {
		if (this.entries.containsKey(key)) {
			return true;
		}
		return this.entryIndex.contains(key);
	}

	/**
	 * Pending data is returned directly; otherwise the index gives page id, position and length. A
	 * read whose size differs from the indexed length removes the key and returns null.
	 */
	public final synchronized byte[] get(String key) {
		Object[] entryData;
		if ((entryData = (Object[]) this.entries.get(key)) != null) {
			return (byte[]) entryData[1];
		}
		int[] cacheEntry;
		if ((cacheEntry = this.entryIndex.getInfo(key)) == null) {
			return null;
		}
		int length = cacheEntry[2];
		byte[] data;
		if (this.persistent) {
			data = this.readCachedBlock((byte) cacheEntry[0], cacheEntry[1], length);
		} else {
			data = this.readBlock((byte) cacheEntry[0], cacheEntry[1], length);
		}
		if (data != null && data.length == length) {
			return data;
		}
		this.remove(key);
		return null;
	}

	public abstract byte[] readBlock(byte id, int position, int length);

	public final synchronized int getStampOf(String key) {
		Object[] entryData;
		if ((entryData = (Object[]) this.entries.get(key)) != null) {
			return ((int[]) entryData[2])[0];
		}
		return this.entryIndex.getStamp(key);
	}

	/**
	 * Reads the whole block once per block id with position 0 and length -1, then copies each
	 * entry from it by its absolute position; a failed read clears the cache so the next call
	 * retries.
	 */
	private byte[] readCachedBlock(byte blockId, int position, int length) {
		if (this.blockId != blockId) {
			this.lastBlock = null;
			this.lastBlock = this.readBlock(blockId, 0, -1);
			if (this.lastBlock == null) {
				this.resetBlock();
				return null;
			}
			this.blockId = blockId;
		}
		byte[] data = new byte[length];
		System.arraycopy(this.lastBlock, position, data, 0, length);
		return data;
	}

	private void resetBlock() {
		this.lastBlock = null;
		this.blockId = -128;
	}

	private void clearEntries() {
		this.entries.clear();
		this.totalSize = 0;
		this.pageHasData = false;
	}

	/**
	 * Any positive size marks the page as already holding data.
	 */
	private void setTotalSize(int size) {
		this.totalSize = size;
		this.pageHasData = (this.totalSize > 0);
	}

	/**
	 * Same checks as put, but storeEntry adds the entry without first removing an older copy.
	 */
	public final synchronized boolean store(String key, byte[] data, int stamp) {
		if (data.length > this.maxSize) {
			return false;
		}
		if (this.contains(key)) {
			return true;
		}
		return this.storeEntry(key, data, stamp);
	}

	private boolean storeEntry(String key, byte[] data, int stamp) {
		if (data.length + this.totalSize > this.maxSize) {
			this.compact(false);
		}
		Object[] entryData = new Object[3];
		entryData[0] = key;
		entryData[1] = data;
		entryData[2] = new int[] {stamp};
		this.entries.put(key, entryData);
		this.totalSize += data.length;
		return true;
	}
}
