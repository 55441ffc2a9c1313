/*
 * Map-tile feature argument holding one or more UTF-8 strings read from a bit buffer, each list
 * starting on a byte boundary.
 */
package unnamed;

public final class StringArg extends TileFeatureArg {

	private String[] lines;

	public StringArg(int featureType, int size) {
		this.size = size;
	}

	public final String getLine(int line) {
		// An index past the end falls back to the first line, so a single-line argument answers
		// any index.
		if (line >= lines.length) {
			return lines[0];
		}
		return lines[line];
	}

	public final boolean readArg(int featureType, BitBuffer buf, MapLayer layer, TileFeatureArg parent) {
		boolean isMulti;
		if ((isMulti = buf.readBits(1) != 0)) {
			int count = buf.readBits(5);
			lines = new String[count];
			buf.alignByte();

			for (int i = 0; i < count; i++) lines[i] = buf.readUtf8String();
		} else {
			buf.alignByte();
			lines = new String[1];
			lines[0] = buf.readUtf8String();
		}
		return true;
	}
}
