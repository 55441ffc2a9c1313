/*
 * Index header of one tile block, read from a BitBuffer: a base offset, inclusive latitude and
 * longitude index ranges, and per layer a type with an inclusive sub-index range. findOffset turns
 * a Profile's tile coordinates into the position of its 4-byte entry in a table laid out row by
 * row, one row per latitude index. It returns -1 when the tile, its layer or its index lies
 * outside what this header covers.
 */
package unnamed;

public final class TileIndex {
    
    public int offset = -1;
    public int startLatIdx;
    public int endLatIdx;
    public int startLonIdx;
    public int endLonIdx;
    public int layerCount = 0;
    public int[][] layerEntries = null;
    
    public final void read(BitBuffer reader) {
        // Field order follows the stored format: five 32-bit values, a 16-bit layer count, then
        // for each layer a 16-bit type and two 32-bit bounds.
        offset = (int) reader.readUInt32();
        startLatIdx = (int) reader.readUInt32();
        endLatIdx = (int) reader.readUInt32();
        startLonIdx = (int) reader.readUInt32();
        endLonIdx = (int) reader.readUInt32();
        layerCount = reader.readChar16();
        layerEntries = new int[layerCount][3];
        for (int i = 0; i < layerCount; i++) {
            int type = reader.readChar16();
            int startSubIdx = (int) reader.readUInt32();
            int endSubIdx = (int) reader.readUInt32();

            layerEntries[i][0] = type;
            layerEntries[i][1] = startSubIdx;
            layerEntries[i][2] = endSubIdx;	
        }
    }

    public final int findOffset(Profile tileTask) {
        // Both ranges are inclusive at both ends.
        if (tileTask.tileY < startLatIdx || tileTask.tileY > endLatIdx || tileTask.tileX < startLonIdx || tileTask.tileX > endLonIdx) {
            return -1;
        } 
        int[] entry = findEntry(tileTask);
        if (entry == null) {
            return -1;
        } 
        if (tileTask.index < entry[1] || tileTask.index > entry[2]) {
            return -1;
        } 
        int numOfLongs = endLonIdx - startLonIdx + 1;
        // Example: startLat 10, startLon 20, endLon 24 gives 5 entries per row; tile y 12, x 22
        // gives offset + 4 * (2 * 5 + 2) = offset + 48.
        return offset + 4 * ((tileTask.tileY - startLatIdx) * numOfLongs + (tileTask.tileX - startLonIdx));
    }

    public final int[] findEntry(Profile tileTask) {
        int layerTypeToFind = tileTask.layerId;
        // The first layer with a matching type wins; later duplicates are never reached.
        for (int i = 0; i < layerEntries.length; i++) {
            int[] entry = layerEntries[i];
            if (entry[0] == layerTypeToFind) {
                return entry;
            } 
        }
        return null;
    }

    public final String toString() {
        return new String("m_offset: " + offset
                + " m_startLatIdx " + startLatIdx
                + " m_endLatIdx " + endLatIdx
                + " m_startLonIdx " + startLonIdx
                + " m_endLonIdx " + endLonIdx
                + " nbr layers " + layerCount
        );
    }
}
