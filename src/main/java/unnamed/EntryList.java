package unnamed;

import java.util.Vector;

public final class EntryList
{

    private char firstIndex;
    private Vector entries;

	
    public final void read(BitBuffer stream)
    {
        // Entries are numbered from firstIndex, not from zero.
        firstIndex = stream.readChar16();
        char size = stream.readChar16();
		
        entries = new Vector(size);

		for (int i = 0; i < size; i++) {
            TileIndex entry = new TileIndex();
            entry.read(stream);
            entries.addElement(entry);
        }
    }

	
    public final TileIndex findEntry(Profile profile)
    {
        return getEntry(profile.index);
    }

	
    /**
     * For example, firstIndex 10 with three entries answers indices 10 to 12; any other index gives
     * null.
     */
    public final TileIndex getEntry(int index)
    {
        index -= firstIndex;
        if (index >= 0 && index < entries.size()) {
            return (TileIndex) entries.elementAt(index);
        }
        return null;
    }
	

}
