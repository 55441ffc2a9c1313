/*
 * Keeps image sets as raw byte entries in a six-slot array and turns single entries into images on
 * demand. createImage first calls loadSet, which reads a set only once through readEntries; later
 * calls for the same set reuse the cached bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageBank extends IconLoader {

	private byte[][][] imageSets = new byte[6][][];

	public final void loadSet(int setId) {
		if (imageSets[setId] != null) return;

		System.gc();
		imageSets[setId] = new byte[iconCount(setId)][];
		DataInputStream in = null;
		try {
			in = store.open(setId);
			readEntries(in, imageSets[setId]);
		} catch (IOException e) {
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
	}

	public final Image createImage(int setId, int index) {
		loadSet(setId);
		if (imageSets[setId][index] == null) return null;

		System.gc();
		return Image.createImage(imageSets[setId][index], 0, imageSets[setId][index].length);
	}

	public static final void readEntries(DataInputStream in, byte[][] entries) throws IOException {
		in.skipBytes(4);
		// The loop stops once fewer than four bytes remain. Entries whose id is at or past the
		// array length have their bytes skipped.
		while (in.available() > 3) {
			int id = in.readInt();
			int size = in.readInt();
			if (id >= entries.length) {
				in.skipBytes(size);
			} else {
				entries[id] = new byte[size];
				in.readFully(entries[id]);
			}
		}
	}
}
