/*
 * Loads a table of layer keys and EntryList records from a BitBuffer, then resolves a Profile by
 * its layerId to a TileIndex and from there to an offset or an entry array. load must run before
 * any lookup.
 */
package unnamed;

public final class LookupTable {
  private EntryList[] entries;
  private int[][] keys;

  public final int load(BitBuffer input) {
    int n;
    // Format: a 16-bit key count, then for each key a layer id and an entry index, then a 16-bit
    // record count and the records.
    char nKeys = input.readChar16();
    this.keys = new int[nKeys][2];
    for(n = 0; n < nKeys; ++n) {
      char layerId = input.readChar16();
      char entryIndex = input.readChar16();
      this.keys[n][0] = entryIndex;
      this.keys[n][1] = layerId;
    }

    char nEntries = input.readChar16();
    this.entries = new EntryList[nEntries];
    for(n = 0; n < nEntries; ++n) {
      EntryList newEntry = new EntryList();
      newEntry.read(input);
      this.entries[n] = newEntry;
    }

    return input.getOverflow();
  }

  public final TileIndex find(Profile aProfile) {
    int lookupType = aProfile.layerId;
    // The first key whose layer id equals the profile's wins; no match gives null.
    for(int n = 0; n < this.keys.length; ++n) {
      int[] row = this.keys[n];
      int entryIndex = row[0];
      if(lookupType == row[1])
        return this.entries[entryIndex].findEntry(aProfile);
    }

    return null;
  }

  public final int lookupValue(Profile aProfile) {
    TileIndex lookup = this.find(aProfile);
    return null == lookup?-1:lookup.findOffset(aProfile);
  }

  /**
   * Gives null when no entry matches the profile type, as lookupValue gives -1.
   */
  public final int[] lookupArray(Profile aProfile) {
    TileIndex lookup = this.find(aProfile);
    return null == lookup?null:lookup.findEntry(aProfile);
  }
}
