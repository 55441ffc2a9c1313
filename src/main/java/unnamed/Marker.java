/*
 * Keeps the map layers loaded into the slots of its TileKey host and the named features they
 * carry, and places those names without overlap. setData files each layer's features into 16
 * buckets, and a later call with update true fills in their names from the layer's name table.
 * layoutLabels walks the buckets from per-bucket cursors, so repeated calls carry on where the
 * last stopped; it measures each name, drops those outside the area or overlapping a box already
 * in the loader's draw list, and adds the rest. The constructor links itself as host.tileData;
 * reset empties everything.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// tile record / chunk slot
public final class Marker {

    /**
     * Map layer loaded into each slot, null while empty.
     */
    private MapLayer[] cells;
    /**
     * Buckets of entries {name, feature header int[], following item, {slot}, position int[]};
     * layoutLabels visits them from bucket 0 up.
     */
    private Vector[] buckets;
    public int[] sizes;
    public int mode;
    public int limit;
    public int cursor = -1;
    public TileKey host;
    public int capacity;
    /**
     * Bit n set once slot n has been loaded by setData.
     */
    private int loadedMask = 0;
    public int visibleMask = 0;
    /**
     * Per-bucket count of entries layoutLabels has already passed.
     */
    private int[] counters;
    /**
     * Array copy of each bucket, replaced by a new array on every addition, so an array handed out
     * earlier keeps its size.
     */
    private Object[][] bucketCache;

    public Marker(int capacity, int[] sizes, int mode, int limit, TileKey host) {
        this.sizes = sizes;
        this.mode = mode;
        this.limit = limit;
        this.capacity = capacity;
        buckets = new Vector[16];
        bucketCache = new Object[16][0];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new Vector();
            bucketCache[i] = new Object[0];
        }
        cells = new MapLayer[capacity];
        counters = new int[buckets.length];
        resetCursors();
        this.host = host;
        host.tileData = this;
    }

    /**
     * maxAge is in minutes, 0 meaning never: 5 expires the record when any slot was loaded more
     * than 300000 ms ago.
     */
    public final boolean hasExpired(int maxAge) {
        if (maxAge == 0) return false;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                if (System.currentTimeMillis() - cells[i].loadTime > maxAge * 60000)
                    return true;
            }
        }
        return false;
    }

    public final void setData(MapLayer cell, int idx, Vector items, boolean update) {
        if (!update) {
            cells[idx] = cell;
            loadedMask |= 1 << idx;
            // items holds pairs: the even element is the feature header, the odd one is stored
            // with it as entry[2].
            for (int i = 0; i < items.size(); i += 2) {
                Object[] entry = new Object[5];
                int bucketIndex = 15;
                try {
                    // Header slot 4 picks the bucket, which must be 0..15; a header that is not an
                    // int[] or has no slot 4 falls into bucket 15.
                    bucketIndex = ((int[])items.elementAt(i))[4];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                entry[0] = null;
                entry[1] = items.elementAt(i);
                entry[2] = items.elementAt(i + 1);
                entry[3] = new int[]{ idx };
                entry[4] = null;
                Vector bucket;
                (bucket = buckets[bucketIndex]).addElement(entry);
                cacheBucket(bucketIndex, bucket);
            }
            // A non-zero mode shows each newly loaded slot at once.
            if (mode != 0) {
                setVisible(idx, true);
            }
        } else {
            // Names are set in place; the bucket caches hold the same entry arrays, so they see
            // the names without being copied again.
            int[] nameIndexes = cell.layerIndex;
            String[] layerNames = cell.names;
            for (int bi = 0; bi < buckets.length; bi++) {
                Vector bucket = buckets[bi];
                synchronized (bucket) {
                    int sz = bucket.size();
                    for (int i = 0; i < sz; i++) {
                        Object[] entry = (Object[])bucket.elementAt(i);
                        int[] mapping = (int[])entry[3];
                        if (mapping[0] != idx) continue;
                        String name = null;
                        int nameIndex = 0;
                        try {
                            // Header slot 5 indexes the layer's layerIndex table, whose value
                            // picks the name; an index out of range or a negative value leaves the
                            // name null, and such entries are never laid out.
                            nameIndex = nameIndexes[((int[])entry[1])[5]];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            nameIndex = -1;
                        }
                        if (nameIndex > -1) name = layerNames[nameIndex];
                        entry[0] = name;
                    }
                }
            }
        }
    }

    public final void setVisible(int bit, boolean on) {
        if (on) {
            visibleMask |= 1 << bit;
        } else {
            visibleMask &= ~(1 << bit);
        }
    }

    public final boolean isVisible(int bit) {
        if ((visibleMask & 1 << bit) > 0) return true;
        return false;
    }

    public final MapLayer layerAt(int idx) {
        return cells[idx];
    }

    public final Vector getBucket(int idx) {
        return buckets[idx];
    }

    public final Object[] getBucketCache(int idx) {
        return bucketCache[idx];
    }

    private void cacheBucket(int idx, Vector l) {
        Object[] arr = new Object[l.size()];
        l.copyInto(arr);
        bucketCache[idx] = arr;
    }

    public final boolean layoutLabels(GameWorld loader, boolean skip) {
        boolean drawn = false;
        int firstBucket = 0;
        boolean found = false;
        // Finds the first bucket with entries not yet passed; when none remain nothing is drawn.
        for (int i = 0; i < counters.length; i++) {
            if (buckets[i] == null) continue;
            if (counters[i] < buckets[i].size()) {
                firstBucket = i;
                found = true;
                break;
            }
        }
        if (found) {
            for (int i = firstBucket; i < counters.length; i++) {
                Vector bucket = buckets[i];
                for (int j = counters[i]; j < bucket.size(); j++) {
                    // The cursor advances before the checks, so an entry skipped now is not tried
                    // again until resetCursors.
                    counters[i] = j + 1;
                    Object[] entry = (Object[])bucket.elementAt(j);
                    String label = (String)entry[0];
                    int[] pos = (int[])entry[4];
                    // entry[4] starts null and must hold at least six ints with some endpoint
                    // value non-zero; a name already in the loader's requested set is not placed
                    // twice.
                    if (label == null || pos == null || pos.length < 6) continue;
                    if (pos[2] == 0 && pos[3] == 0 && pos[4] == 0 && pos[5] == 0)
                        continue;
                    if (loader.isRequested(label)) continue;
                    // drawEntry becomes {text or alpha bitmap, box left/right/top/bottom, {code,
                    // x, y}}, with code -2 a short bold line name, -1 a rotated bitmap centred on
                    // x, y, 1 bold text with its top-left at x, y.
                    Object[] drawEntry = new Object[3];
                    drawEntry[0] = label;
                    float segmentLength = -1F;
                    int w = 0;
                    int h = 0;
                    // pos[0] chooses the layout: -1 a line from (pos[2],pos[3]) to (pos[4],pos[5])
                    // with pos[6] its squared length, -2 bold text centred on (pos[1],pos[2]), -3
                    // bold text with its top-left corner there; other values are skipped.
                    switch (pos[0]) {
                        default:
                            continue;

                        case -1:
                            // On a line with pos[1] 5, names under six characters sit in bold,
                            // unrotated, centred on the midpoint inside a 3-pixel margin; halving
                            // each end before adding keeps the sum within int range.
                            if (pos[1] == 5 && ((String)drawEntry[0]).length() < 6) {
                                w = Config.boldFont.stringWidth((String)drawEntry[0]);
                                h = Config.boldHeight;
                                int mx = (pos[2] >> 1) + (pos[4] >> 1);
                                int my = (pos[3] >> 1) + (pos[5] >> 1);
                                drawEntry[1] = new int[]{ mx - (w >> 1) - 3, mx + (w >> 1) + 3, my - (h >> 1) - 3, my + (h >> 1) + 3 };
                                drawEntry[2] = new int[]{ -2, mx - (w >> 1), my - (h >> 1) };
                                break;
                            }
                            // Other line names are placed only when skip is false, and only if the
                            // segment is at least as long as the text (squared length at least
                            // w*w).
                            if (!skip) {
                                w = Config.plainFont.stringWidth((String)drawEntry[0]);
                                h = Config.plainHeight;
                                if (pos[6] < w * w) continue;
                                segmentLength = (float)Math.sqrt(pos[6]);
                                float relW = (float)w / segmentLength;
                                int mx = (pos[2] >> 1) + (pos[4] >> 1);
                                int my = (pos[3] >> 1) + (pos[5] >> 1);
                                int dx = pos[2] - pos[4];
                                int dy = pos[3] - pos[5];
                                // The box spans the text's length along the segment around its
                                // midpoint: w 40 on a segment from (0,0) to (100,0) gives relW
                                // 0.4, midpoint (50,0), ends 70 and 30, swapped to 30..70, then
                                // boxed 28..72 by -2..2.
                                int ox0 = mx - (((int)((float)dx * relW)) >> 1);
                                int ox1 = mx + (((int)((float)dx * relW)) >> 1);
                                int oy0 = my - (((int)((float)dy * relW)) >> 1);
                                int oy1 = my + (((int)((float)dy * relW)) >> 1);
                                if (ox0 > ox1) {
                                    int t = ox0;
                                    ox0 = ox1;
                                    ox1 = t;
                                }
                                if (oy0 > oy1) {
                                    int t = oy0;
                                    oy0 = oy1;
                                    oy1 = t;
                                }
                                drawEntry[1] = new int[]{ ox0 - 2, ox1 + 2, oy0 - 2, oy1 + 2 };
                                drawEntry[2] = new int[]{ -1, mx, my };
                            } else {
                                continue;
                            }
                            break;

                        case -2:
                            w = Config.boldFont.stringWidth((String)drawEntry[0]);
                            h = Config.boldHeight;
                            drawEntry[1] = new int[]{ pos[1] - (w >> 1), pos[1] + (w >> 1), pos[2] - (h >> 1), pos[2] + (h >> 1) };
                            drawEntry[2] = new int[]{ 1, pos[1] - (w >> 1), pos[2] - (h >> 1) };
                            break;

                        case -3:
                            w = Config.boldFont.stringWidth((String)drawEntry[0]);
                            h = Config.boldHeight;
                            drawEntry[1] = new int[]{ pos[1], pos[1] + w, pos[2], pos[2] + h };
                            drawEntry[2] = new int[]{ 1, pos[1], pos[2] };
                            break;
                    }
                    int[] bounds = (int[])drawEntry[1];
                    // A box lying wholly outside x -120..120 or y -160..160 is dropped.
                    if (bounds[0] > 120 || bounds[1] < -120 || bounds[2] > 160 || bounds[3] < -160) continue;
                    Vector drawList = loader.tiles;
                    boolean overlap = false;
                    synchronized (drawList) {
                        for (int k = 0; k < drawList.size(); k++) {
                            Object[] other = (Object[])drawList.elementAt(k);
                            int[] otherBounds = (int[])other[1];
                            // Boxes that only touch at an edge do not count as overlapping.
                            if (bounds[1] <= otherBounds[0] || bounds[0] >= otherBounds[1] || bounds[3] <= otherBounds[2] || bounds[2] >= otherBounds[3])
                                continue;
                            overlap = true;
                            break;
                        }
                    }
                    if (overlap) continue;
                    // Exactly the branch that set segmentLength: draws the name white on black,
                    // reads its pixels after a width and height prefix, and rotates it along the
                    // segment.
                    if (pos[0] == -1 && pos[1] != 5 && !skip) {
                        Image tempImg = Image.createImage(w, h);
                        Graphics g = tempImg.getGraphics();
                        g.setColor(0);
                        g.fillRect(0, 0, w, h);
                        g.setColor(-1);
                        g.setFont(Config.plainFont);
                        g.drawString((String)drawEntry[0], 0, 0, 20);
                        int[] tempRgb = new int[w * h + 2];
                        tempRgb[0] = w;
                        tempRgb[1] = h;
                        tempImg.getRGB(tempRgb, 2, w, 0, 0, w, h);
                        int dx = pos[4] - pos[2];
                        int dy = pos[5] - pos[3];
                        // cos and sin are those of the segment's direction, flipped when dx is
                        // negative, so cos is never negative and the text turns at most a quarter
                        // either way.
                        float cosAngle = (float)dx / segmentLength;
                        float sinAngle = (float)Math.sqrt(1.0F - cosAngle * cosAngle);
                        if (dx < 0) {
                            cosAngle = -cosAngle;
                            sinAngle = -sinAngle;
                        }
                        if (dy < 0) sinAngle = -sinAngle;
                        float absSin = Math.abs(sinAngle);
                        // Output is the bounding box of the turned text: w 40, h 10 at 45 degrees
                        // gives int(7.07 + 28.28) = 35 both ways; the anchor moves back by half of
                        // it so the bitmap centres on the midpoint.
                        int outW = (int)((float)h * absSin + (float)w * cosAngle);
                        int outH = (int)((float)h * cosAngle + (float)w * absSin);
                        int[] outData = new int[outW * outH + 2];
                        outData[0] = outW;
                        outData[1] = outH;
                        ((int[])drawEntry[2])[1] -= outW >> 1;
                        ((int[])drawEntry[2])[2] -= outH >> 1;
                        resampleInto(tempRgb, outData, sinAngle, cosAngle);
                        drawEntry[0] = outData;
                    }
                    synchronized (drawList) {
                        drawList.addElement(drawEntry);
                        loader.markRequested(label);
                        drawn = true;
                    }
                }
            }
        }
        // True when this call added at least one label.
        return drawn;
    }

    /**
     * Makes the next layoutLabels start each bucket from its first entry.
     */
    public final void resetCursors() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
    }

    // Rotates a grayscale label bitmap (width/height in the first two slots) with bilinear sampling into an alpha mask
    private void resampleInto(int[] src, int[] dst, float sinA, float cosA) {
        int sw = src[0];
        int sh = src[1];
        int dw = dst[0];
        int dh = dst[1];
        int cx = sw >> 1;
        int cy = sh >> 1;
        int dcx = dw >> 1;
        int dcy = dh >> 1;
        // Inverse mapping: each output pixel is turned back about both centres into a source
        // position in 16.16 fixed point.
        for (int x = 0; x < dw; x++) {
            float px = (float)(x - dcx);
            float mx = px * cosA;
            float my = px * sinA;
            for (int y = 0; y < dh; y++) {
                float py = y - dcy;
                float fx = mx + py * sinA + (float)cx;
                float fy = -my + py * cosA + (float)cy;
                long gx = (long)(fx * 65535F);
                long gy = (long)(fy * 65535F);
                // Arithmetic shifts floor negative positions too; the masked low 16 bits are the
                // fraction.
                int sx = (int)(gx >> 16);
                int sy = (int)(gy >> 16);
                int tx = (int)(gx & 65535L);
                int ty = (int)(gy & 65535L);
                int ix = 65536 - tx;
                int iy = 65536 - ty;
                int base = sy * sw + sx + 2;
                int w00 = (int)((long)ix * (long)iy >> 16);
                int w10 = (int)((long)tx * (long)iy >> 16);
                int w01 = (int)((long)ix * (long)ty >> 16);
                int w11 = (int)((long)tx * (long)ty >> 16);
                int p00 = 0;
                int p10 = 0;
                int p01 = 0;
                int p11 = 0;
                // Neighbours outside the source count as 0, so the edges fade out.
                if (sy < sh && sx < sw && sx > -1 && sy > -1)
                    p00 = src[base];
                if (sy < sh && sx + 1 < sw && sx > -2 && sy > -1)
                    p10 = src[base + 1];
                if (sy + 1 < sh && sx < sw && sx > -1 && sy > -2)
                    p01 = src[base + sw];
                if (sy + 1 < sh && sx + 1 < sw && sx > -2 && sy > -2)
                    p11 = src[base + sw + 1];
                // Only the low byte of each neighbour is read; for white-on-black text it is the
                // brightness, which becomes the alpha, with Config.frameCount as the colour.
                int a = (p00 & 255) * w00 + (p10 & 255) * w10 + (p01 & 255) * w01 + (p11 & 255) * w11;
                a >>= 16;
                dst[(y * dw + x) + 2] = a << 24 | Config.frameCount;
            }
        }
    }

    /**
     * Empties buckets, caches and slots, clears both masks and resets the host key.
     */
    public final void reset() {
        for (int i = 0; i < buckets.length; i++) {
            buckets[i].removeAllElements();
            bucketCache[i] = new Object[0];
        }
        cells = new MapLayer[capacity];
        cursor = -1;
        visibleMask = 0;
        loadedMask = 0;
        host.reset();
        resetCursors();
    }

    /**
     * Rewinds the label cursors and calls host.clearPendingAndFailed, keeping the loaded layers.
     */
    public final void clearAll() {
        resetCursors();
        host.clearPendingAndFailed();
    }
}
