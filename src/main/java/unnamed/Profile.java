package unnamed;

/**
 * One map-data request: which map, layer, entry, stage, language, tile and zoom step it asks for,
 * and the key text it travels under. Keys built from a name (checksums, map descriptions, icons)
 * are kept as given. A tile key is a letter followed by the hex digits of its packed fields: 'G'
 * for the first stage (geometry) and 'T' for the second (names), 'F' and 'S' for the same stages
 * when the answer is not to be kept.
 */
public final class Profile {
    /**
     * Lowercase digits, so a tile key always uses lowercase hex.
     */
    private static final String HEX = "0123456789abcdef";
    public int layerId;
    public int detailFlag;
    public int index;
    public int tileX;
    public int tileY;
    public int level;
    private int styleId;
    private boolean cacheable;
    private int lang;
    private IntPair extra;
    private String key;

    public Profile() {
    }

    public Profile(String key) {
        this.key = key;
    }

    public final void init(int styleId, boolean cacheable, int layerId, int detailFlag, int index, int lang,
            int tileX, int tileY, int level, IntPair extra) {
        this.styleId = styleId;
        this.cacheable = cacheable;
        this.layerId = layerId;
        this.detailFlag = detailFlag;
        this.index = index;
        this.lang = lang;
        this.tileX = tileX;
        this.tileY = tileY;
        this.level = level;
        this.extra = extra;
        // Clears the cached key so getKey packs the new fields.
        this.key = null;
    }

    public final String getKey() {
        if (this.key == null) {
            // Every field is whole bytes: 14 bytes without the route pair and 22 with it. That
            // gives keys of 29 or 45 characters.
            this.toKey(new BitBuffer(64));
        }
        return this.key;
    }

    /**
     * Packs the fields into the given buffer from its current position (map 16 bits, layer, entry,
     * language and step 8 bits each, tile x and y 32 bits each, then for the route layer, id 1,
     * the 64 bits of the route's id pair) and turns the packed bytes into the key text. Tiles of
     * other layers do not depend on the route, so their keys leave the pair out.
     */
    public final String toKey(BitBuffer scratch) {
        // Packing starts at the buffer's current position, and only the bytes written here become
        // the key.
        int start = scratch.position;
        scratch.writeBits(this.styleId, 16);
        scratch.writeBits(this.layerId, 8);
        scratch.writeBits(this.index, 8);
        scratch.writeBits(this.lang, 8);
        scratch.writeBits(this.level, 8);
        scratch.writeBits(this.tileX, 32);
        scratch.writeBits(this.tileY, 32);
        // detailFlag is never packed; it only picks the leading letter below.
        if (this.extra != null && this.layerId == 1) {
            this.extra.writeTo(scratch);
        }
        StringBuffer text = new StringBuffer(1 + 2 * (scratch.position - start));
        if (this.detailFlag == 1) {
            text.append(this.cacheable ? 'G' : 'F');
        } else {
            text.append(this.cacheable ? 'T' : 'S');
        }
        for (int i = start; i < scratch.position; ++i) {
            // The mask after the shift drops the sign extension of negative bytes. For example,
            // byte 0xA7 gives 'a' then '7'.
            text.append(HEX.charAt((scratch.data[i] >> 4) & 15));
            text.append(HEX.charAt(scratch.data[i] & 15));
        }
        this.key = text.toString();
        return this.key;
    }
}
