/*
 * Reads one binary metadata record from a BitBuffer, then answers per-layer lookups from the
 * tables it builds. parse must run first. It sizes the parallel arrays layerIds, stepTables and
 * segments by the layer count, and later sections may refill headers and maxAges or replace step
 * tables. Each query maps a layer id to its position with layerIndexOf and reads the arrays at
 * that position. Step tables hold two slots per level: a Long tile size at the even slot and an
 * Integer threshold at the odd slot. Later sections are optional: parse returns true as soon as
 * too few bytes remain, so anything after that keeps its earlier or default value.
 */
package unnamed;

import java.util.Vector;

// TMFD filter / metadata
public final class Filter {
    public int baseLevel;
    public int gridSize;
    private long backgroundColor;
    /**
     * One index per layer, in the order layers were read; entryAt and tileCountAt delegate to it.
     */
    private EntryIndex[] segments;
    private Vector[] itemLists;
    private int listCount;
    private ArgContainer argTable = new ArgContainer();
    private Vector pairs = new Vector();
    private Vector headers;
    private long labelColor;
    /**
     * Layer ids in read order; a layer's position here is the index into every other per-layer
     * array.
     */
    private int[] layerIds;
    private int[] maxAges;
    /**
     * Set by loadBlocks, which parse may call twice; the second call replaces the first set.
     */
    private IdFilter[] blocks;
    public int styleId = 65535;
    public Vector[] groups;
    /**
     * Per-layer Vector of alternating Long tile size and Integer threshold, so level n sits at
     * slots 2n and 2n+1.
     */
    private Vector[] stepTables;
    public short layerCount = -1;
    public String tag = "";
    private Vector timestamps = new Vector(10);

    /**
     * Separator is a space with an empty suffix, otherwise a hyphen, and trim drops the trailing
     * space: name "roads" gives "DX-<lang>-roads", or "DX-<lang>-roads-v2" with suffix "v2". When
     * exists is true the fixed key is returned instead.
     */
    public static final String buildKey(int language, String name, String suffix, boolean exists) {
        StringBuffer sb = new StringBuffer(1024);
        String languageText = TypeCodes.toText(language);
        int separator = 32;
        if (!suffix.equals("")) separator = 45;
        if (!exists) sb.append(new StringBuffer().append("DX-" + languageText + "-" + name + (char)separator).append(suffix).toString());
        else sb.append("DYYY");
        return sb.toString().trim();
    }

    /**
     * Same layout as buildKey but always built, with a lowercase prefix.
     */
    public static final String buildKeyPlain(int language, String name, String suffix) {
        StringBuffer sb = new StringBuffer(1024);
        String languageText = TypeCodes.toText(language);
        int separator = 32;
        if (!suffix.equals("")) separator = 45;
        sb.append(new StringBuffer().append("dX-" + languageText + "-" + name + (char)separator).append(suffix).toString());
        return sb.toString().trim();
    }

    public final boolean parse(BitBuffer data, Filter parent) {
        data.alignByte();
        styleId = Integer.parseInt(data.readString());
        layerCount = data.readUByte();
        // Set to twice the layer count before setElementAt is used, because setElementAt throws on
        // indexes past the current size.
        pairs.setSize(layerCount << 1);
        stepTables = new Vector[layerCount];
        layerIds = new int[layerCount];
        segments = new EntryIndex[layerCount];
        for (int i = 0; i < layerCount; i++) {
            // Seeds the layer's step table from header values; the two 32-bit values are divided
            // by 1000, so 1500 becomes 1.5F.
            fillSteps(i, data.readChar16(), data.readChar16(), data.readChar16(), (float)data.readUInt32() / 1000F, (float)data.readUInt32() / 1000F, data.readUByte());
            short id = data.readUByte();
            layerIds[i] = id;
            pairs.setElementAt(new Integer(id), i);
            pairs.setElementAt(data.readString(), i + 1);
            segments[i] = new EntryIndex();
            segments[i].load(data);
        }
        int pairCount = pairs.size() >> 1;
        headers = new Vector();
        headers.setSize(pairCount);
        char groupTotal = data.readChar16();
        itemLists = new Vector[groupTotal];
        listCount = groupTotal;
        for (int i = 0; i < groupTotal; i++)
            itemLists[i] = new Vector();
        // Group ids are read and discarded; each list is filled by position, and the byte
        // alignment after each group keeps the next group aligned.
        for (int i = 0; i < groupTotal; i++) {
            data.readChar16();
            short argCount = data.readUByte();
            for (int j = 0; j < argCount; j++) {
                itemLists[i].addElement(TileFeatureArg.load(data));
            }
            data.alignByte();
        }
        short tsCount = data.readUByte();
        for (int i = 0; i < tsCount; i++) {
            timestamps.addElement(new Long(data.readUInt32()));
        }
        argTable.read(data);
        data.alignByte();
        char groupCount = data.readChar16();
        groups = new Vector[groupCount];
        for (int i = 0; i < groupCount; i++) {
            char groupId = data.readChar16();
            short featureCount = data.readUByte();
            Vector features = new Vector();
            features.setSize(featureCount);
            for (int j = 0; j < featureCount; j++) {
                int featureType = data.readSignedBits(16);
                TileFeature feature = new TileFeature(featureType);
                short argCount = data.readUByte();
                Vector args = new Vector();
                for (int k = 0; k < argCount; k++) {
                    char argId = data.readChar16();
                    TileFeatureArg arg = argTable.getArg(argId);
                    // An argument id missing from argTable aborts the parse with false and leaves
                    // the fields filled so far in place.
                    if (arg == null) return false;
                    args.addElement(arg);
                }
                feature.elements = args;
                features.setElementAt(feature, j);
                data.alignByte();
            }
            // Groups are stored by their declared id, not by read order, so an id beyond the
            // declared count fails the parse.
            if (groupId >= groups.length) return false;
            groups[groupId] = features;
        }
        // These entries are read only to move past them; nothing is kept.
        char extra = data.readChar16();
        for (int i = 0; i < extra; i++) {
            data.readChar16();
            char entryCount = data.readChar16();
            for (int j = 0; j < entryCount; j++) {
                data.readUByte();
                data.readChar16();
                data.readUByte();
            }
        }
        backgroundColor = data.readUInt32();
        // Defaults apply only when the record ends right after the background color.
        if (data.remaining() < 8) {
            baseLevel = 6;
            gridSize = 3;
            return true;
        }
        baseLevel = (int)data.readUInt32();
        gridSize = (int)data.readUInt32();
        if (data.remaining() < 12) return true;
        data.readUInt32();
        loadBlocks(data, parent);
        if (data.remaining() < 8) return true;
        data.readUInt32();
        data.readUInt32();
        if (data.remaining() > 0) {
            try {
                int stepIdx = 0;
                // Replaces the step tables seeded by fillSteps with explicit tile size and
                // threshold pairs. A zero count fails the parse. Any other exception is printed
                // and parsing continues with the tables already replaced.
                while (stepIdx < layerCount) {
                    Vector steps = new Vector();
                    short stepCount = data.readUByte();
                    if (stepCount == 0) {
                        System.out.println("Index: -1 (Unknown error in parsing TMFD)");
                        return false;
                    }
                    for (int m = 0; m < stepCount; m++) {
                        long tileSize = data.readUInt32();
                        char maxZoom = data.readChar16();
                        steps.addElement(new Long(tileSize));
                        steps.addElement(new Integer(maxZoom));
                    }
                    stepTables[stepIdx] = steps;
                    stepIdx++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (data.remaining() > 0) {
            tag = data.readUtf8String();
        }
        if (tag.equals("")) tag = "";
        if (data.remaining() < 8) return true;
        loadBlocks(data, parent);
        if (data.remaining() < 8) return true;
        data.alignByte();
        data.readUInt32();
        long headerCount = data.readUInt32();
        headers = new Vector();
        headers.setSize((int)headerCount);
        maxAges = new int[(int)headerCount];
        for (int i = 0; i < (int)headerCount; i++) {
            ChunkHeader header = new ChunkHeader();
            header.read(data);
            // Headers are stored at their layer's position, not in read order, so the per-layer
            // getters can index them by layerIndexOf.
            headers.setElementAt(header, layerIndexOf(header.layerId));
            maxAges[layerIndexOf(header.layerId)] = header.maxAge;
        }
        labelColor = 0;
        if (data.remaining() < 8) return true;
        labelColor = data.readUInt32();
        data.readUInt32();
        if (data.remaining() < 4) return true;
        data.readUInt32();
        return true;
    }

    public final void loadBlocks(BitBuffer data, Filter parent) {
        // Both counts are capped by remaining(), so a corrupt count cannot allocate more than the
        // buffer could hold. The id array assumes four bytes per id.
        long blockCount = data.readUInt32();
        long idCapacity = data.readUInt32();
        blocks = new IdFilter[(int)Math.min(blockCount, data.remaining())];
        int[] ids = new int[(int)Math.min(idCapacity, data.remaining() >> 2)];
        for (int i = 0; i < blocks.length; i++) {
            data.readUtf8String();
            data.readChar16();
            short count = data.readUByte();
            long idCount = data.readUInt32();
            // Ids past the array's capacity are still read, to keep the stream position, but they
            // are dropped. The same ids array is refilled for each block and passed to every
            // IdFilter.
            for (long j = 0; j < idCount; j++) {
                if (data.remaining() < 4) break;
                long id = data.readUInt32();
                if (j < ids.length) ids[(int)j] = (int)id;
            }
            blocks[i] = new IdFilter(count, (int)Math.min(idCount, ids.length), ids);
        }
    }

    public final int getBackgroundColor() {
        // The cast keeps the low 32 bits of the unsigned value read from the stream.
        return (int)backgroundColor;
    }

    private void fillSteps(int idx, int na, int nb, int nc, float sa, float sb, int count) {
        stepTables[idx] = new Vector();
        Vector step = stepTables[idx];
        // Each step multiplies cur and ai by sa. The threshold is cur moved a fraction sb toward
        // the next value: na=4, nb=2, sa=2, sb=0.5 gives thresholds 3 and 6.
        float cur = (float)na / (float)nb;
        int ai = (int)((float)na * 107.17319F);
        for (int s = 0; s < count; s++) {
            float nxt = cur * sa;
            float vf = (float)(int)((float)ai * sa);
            // Results outside int range are pinned to the int minimum before the cast.
            if (vf < -2.1474836E09F || vf > 2.1474836E09F) vf = -2.1474836E09F;
            ai = (int)vf;
            step.addElement(new Long(ai));
            step.addElement(new Integer((int)(cur + (nxt - cur) * sb)));
            cur = nxt;
        }
    }

    /**
     * A type at or beyond listCount adds nothing. The result is true whenever result is non-empty
     * afterward, including elements the caller put there earlier.
     */
    public final boolean collectItems(int type, Vector result) {
        if (type < listCount) {
            Vector ir = itemLists[type];
            for (int idx = 0; idx < ir.size(); idx++) {
                TileFeatureArg arg = (TileFeatureArg)ir.elementAt(idx);
                if (arg != null) result.addElement(arg);
            }
        }
        if (result.size() < 1) return false;
        return true;
    }

    public final boolean hasType(int layerId) {
        for (int i = 0; i < layerIds.length; i++) {
            if (layerIds[i] == layerId) return true;
        }
        return false;
    }

    /**
     * Multiplies the level's tile size by the tile coordinates, e.g. size 1000 and tileX 3 give
     * 3000. It returns that level's threshold. layerId must exist, because -1 would fail on the
     * array access.
     */
    public final int lookupOffset(int layerId, int level, int tileX, int tileY, long[] out) {
        int layerIndex = layerIndexOf(layerId);
        Vector step = stepTables[layerIndex];
        long tileSize = ((Long)step.elementAt(level << 1)).longValue();
        long va = tileSize * (long)tileX;
        long vb = tileSize * (long)tileY;
        out[0] = va;
        out[1] = vb;
        return valueAt(layerIndex, level);
    }

    public final int layerIndexOf(int layerId) {
        int len = layerIds.length;
        for (int i = 0; i < len; i++) {
            if (layerIds[i] == layerId) return i;
        }
        return -1;
    }

    public final int layerIdAt(int layerIndex) {
        return layerIds[layerIndex];
    }

    public final int valueAt(int layerIndex, int level) {
        return ((Integer)stepTables[layerIndex].elementAt((level << 1) + 1)).intValue();
    }

    /**
     * Returns the level just before the first threshold that is at least zoom, never below 0. With
     * thresholds 5, 10, 15, zoom 7 gives 0, zoom 3 gives 0, and zoom 20 falls through to the last
     * level, 2.
     */
    public final int tileIndexAt(int layerIndex, int zoom) {
        Vector step = stepTables[layerIndex];
        for (int s = 0; s < step.size() - 1; s += 2) {
            if (zoom <= ((Integer)step.elementAt(s + 1)).intValue())
                return Math.max((s >> 1) - 1, 0);
        }
        return (step.size() >> 1) - 1;
    }

    public final int[] rangeFor(int[] bounds, int layerId, int level) {
        int[] out = new int[4];
        fillBounds(bounds, layerId, level, out);
        return out;
    }

    /**
     * The two computeRange calls and the swaps leave out[i] as the tile of bounds[i] for all four
     * slots, because computeRange writes its second value argument to out[0] and its first to
     * out[1].
     */
    public final void fillBounds(int[] bounds, int layerId, int level, int[] out) {
        int layerIndex = layerIndexOf(layerId);
        computeRange(layerIndex, level, bounds[2], bounds[0], out);
        int a0 = out[0], b0 = out[1];
        computeRange(layerIndex, level, bounds[3], bounds[1], out);
        out[3] = out[1];
        out[1] = out[0];
        out[0] = a0;
        out[2] = b0;
    }

    public final void computeRange(int layerIndex, int level, int v1, int v2, int[] out) {
        Vector step = stepTables[layerIndex];
        long tileSize = ((Long)step.elementAt(level + level)).longValue();
        // Integer division truncates toward zero, so negative values are decremented: -10 with
        // tile size 256 gives 0, then -1.
        out[1] = (int)(v1 / tileSize);
        if (v1 < 0) out[1]--;
        out[0] = (int)(v2 / tileSize);
        if (v2 < 0) out[0]--;
    }

    public final IndexMatch entryAt(int layerId, int level, int position) {
        return segments[layerIndexOf(layerId)].findMatching(position, level);
    }

    public final int tileCountAt(int zoom, int level, int layerId) {
        return segments[layerIndexOf(layerId)].countMatching(zoom, level);
    }

    public final boolean isEnabledIndex(int layerId) {
        // Valid only after the header section was read; before that, headers holds empty slots.
        return ((ChunkHeader)headers.elementAt(layerIndexOf(layerId))).visible;
    }

    public final boolean isAllowed(int typeKey) {
        for (int i = 0; i < blocks.length; i++) {
            // The first block containing the key decides, through isPrimary; a key in no block is
            // allowed.
            if (blocks[i].contains(typeKey)) return blocks[i].isPrimary();
        }
        return true;
    }

    public final int getMaxAge(int layerId) {
        return maxAges[layerIndexOf(layerId)];
    }

    public final int cachePolicy(int layerId) {
        return ((ChunkHeader)headers.elementAt(layerIndexOf(layerId))).cachePolicy;
    }

    public final boolean isVisible(int layerId) {
        return ((ChunkHeader)headers.elementAt(layerIndexOf(layerId))).enabled;
    }

    public final int getLabelColor() {
        return (int)labelColor;
    }

}
