/*
 * Keeps cache pages in four in-memory byte arrays rather than persistent storage, with one page
 * marked current. openStore allocates the pages and writeData swaps in the given array as the
 * current page. truncate moves on to a fresh page, and readBlock copies bytes out of any page.
 */
package unnamed;

public final class MemoryCache extends PersistentCache {

	private byte[][] buffers;

	private byte current;

	public MemoryCache() {
		super("MemCache", 32768, false);
	}

	public final boolean openStore() {
		buffers = new byte[4][];
		try {
			for (int i = 0; i < 4; i++) buffers[i] = new byte[maxSize];
		} catch (Exception e) {
			e.printStackTrace();
		}
		current = 0;
		return true;
	}

	public final void clearStore() {}

	public final byte[] readAll() {
		return null;
	}

	public final void writeBlock(byte[] block) {}

	public final byte[] readBlock(byte slot, int offset, int len) {
		byte[] output = new byte[len];
		try {
			System.arraycopy(buffers[slot], offset, output, 0, len);
			return output;
		} catch (Exception e) {
			// Any failure, such as a bad slot, a null page or an out-of-range span, gives null.
			return null;
		}
	}

	public final void closeStore() {
		try {
			buffers = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final byte getCurrentPage() {
		return current;
	}

	public final int getPageSize() {
		return buffers[current].length;
	}

	public final void truncate() {
		// Pages rotate 0, 1, 2, 3, 0. The new current page gets an empty array, which discards
		// what it held.
		current = (byte)((current + 1) % 4);
		buffers[current] = null;
		buffers[current] = new byte[maxSize];
	}

	public final void writeData(byte[] data, boolean writeNow) {
		buffers[current] = data;
	}
}
