/*
 * XORs bytes against a 256-entry key table, cycling through its entries. The static form starts at
 * a given table offset and returns the next one. An instance keeps its own position, so successive
 * calls continue through the key.
 */
package unnamed;

public final class XorCipher {

	// 256-entry XOR key table (placeholder)
	private static final short[] KEY = new short[256];

	private int position = 0;

	public static final void xor(byte[] data, int index, int count) {
		xor(data, index, count, 0);
	}

	public static final int xor(byte[] data, int index, int count, int offset) {
		int i = offset;
		for (int pos = index; pos < index + count; pos++) {
			data[pos] ^= KEY[i];
			// Starting at 254 with three bytes uses entries 254, 255 and 0, and returns 1.
			i = (i + 1) % 256;
		}
		return i;
	}

	public final byte xor(byte input) {
		byte result = (byte)(input ^ KEY[position]);
		position = (position + 1) % 256;
		return result;
	}

	public final void xorStream(byte[] data, int index, int count) {
		position = xor(data, index, count, position);
	}

}
