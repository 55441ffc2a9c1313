package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/* Record cache with serialization to and from byte arrays */

public final class RecordCache2 {

    // Hashtable mapping String keys to Object[] {String key, int[] {int1, int2, int3, int4}}
    private Hashtable cache;

    public RecordCache2() {
        reset();
    }

    public final void reset() {
        cache = new Hashtable(100);
    }

    public final boolean contains(String key) {
        return cache.containsKey(key);
    }

    public final void remove(String key) {
        cache.remove(key);
    }

    public final int[] getInfo(String key) {
        int[] result = null;
        Object value = cache.get(key);

        if (value != null) {
            // Each entry is Object[2]{String, int[4]}
            Object[] entry = (Object[]) value;
            int[] data = (int[]) entry[1];
            // Reorders storage: result is {type, first int, second int}. The third int is only
            // reachable through getStamp. Returns null for an absent key.
            result = new int[]{data[3], data[0], data[1]};
        }

        return result;
    }

    public final int getStamp(String key) {
        // Returns -1 for an absent key, which cannot be told apart from a stored -1.
        int result = -1;
        Object value = cache.get(key);

        if (value != null) {
            Object[] entry = (Object[]) value;
            int[] data = (int[]) entry[1];
            result = data[2];
        }

        return result;
    }

    // Serialize cache to byte array: each entry is 13 + keyLen + 1 bytes
    // Format: [int1(4), int2(4), int3(4), type(1), key(null-terminated)]
    public final byte[] serialize() {
        // Each entry takes 13 header bytes, its key's bytes and a terminator.
        int size = 0;
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            size += 13 + ((String) keys.nextElement()).getBytes().length + 1;
        }
        byte[] buffer = new byte[size];
        int write = 0;
        int offset = 0;
        Enumeration elements = cache.elements();

        while (elements.hasMoreElements()) {
            Object[] entry = (Object[]) elements.nextElement();
            // entry[0] = String key
            String keyStr = (String) entry[0];
            byte[] keyBytes = keyStr.getBytes();
            // entry[1] = int[4]
            int[] data = (int[]) entry[1];
            int position = data[0];
            int length = data[1];
            int stamp = data[2];
            // Only the low 8 bits of the type are written. load reads them back as a signed byte,
            // so 200 returns as -56.
            byte type = (byte) data[3];

            // Write ints in big-endian order (4 bytes each)
            for (int i = 3; i >= 0; i--) {
                buffer[write + i] = (byte) (position & 255);
                position >>= 8;
                buffer[write + i + 4] = (byte) (length & 255);
                length >>= 8;
                buffer[write + i + 8] = (byte) (stamp & 255);
                stamp >>= 8;
            }

            buffer[write + 12] = type;
            // Copy key bytes after the 13-byte header
            System.arraycopy(keyBytes, 0, buffer, write + 13, keyBytes.length);
            // Null terminator
            buffer[write + keyBytes.length + 13] = 0;
            write += 13 + keyBytes.length + 1;
        }

        // Trim to actual size
        byte[] result = new byte[write];
        System.arraycopy(buffer, 0, result, 0, result.length);
        return result;
    }

    // Load one entry from byte array: key is everything from offset 13 to the end
    public final void load(byte[] data) {
        // Takes one record without its terminator. A trailing zero byte would become part of the
        // key, and input shorter than 13 bytes throws.
        byte[] keyBytes = new byte[data.length - 13];
        System.arraycopy(data, 13, keyBytes, 0, keyBytes.length);
        String key = new String(keyBytes);
        int position = 0;
        int length = 0;
        int stamp = 0;

        for (int i = 0; i < 4; i++) {
            // Masking with 255 stops negative bytes from sign-extending into the higher bytes.
            position = position << 8 | 255 & data[i];
            length = length << 8 | 255 & data[i + 4];
            stamp = stamp << 8 | 255 & data[i + 8];
        }

        byte type = data[12];
        // An existing entry with the same key is replaced.
        cache.put(key, new Object[]{key, new int[]{position, length, stamp, type}});
    }

    // Remove all entries whose int[3] equals type
    public final void removeByType(byte type) {
        Enumeration elements = cache.elements();

        while (elements.hasMoreElements()) {
            Object[] entry = (Object[]) elements.nextElement();
            int[] data = (int[]) entry[1];
            // type is sign-extended before comparing, which matches values stored by load.
            if (data[3] == type) {
                cache.remove(entry[0]);
            }
        }
    }
}
