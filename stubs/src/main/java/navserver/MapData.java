package navserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map-data side of the navigation server: the answers to {@code POST /TMap}.
 * A request body is an 8-byte header followed by zero-terminated keys (one byte per char); the
 * reply body holds one record per key: the key, a zero byte, a big-endian 32-bit length and the
 * payload. Every answer is computed from its key:
 * <ul>
 * <li>{@code C...}/{@code c...}: the checksum (CRC-32, never 0) of the map description that the
 * same key with {@code D}/{@code d} names;</li>
 * <li>{@code DX-<language>-<name>} (day) and {@code dX-...} (night): a map description with a
 * base layer (id 0) and a route layer (id 1), eight zoom steps each, colours for day or night and
 * a map name that names the language;</li>
 * <li>tile keys ({@code F G K M S T} and the hex digits of the packed request): the tile of the
 * requested layer, entry, step and position, in the requested stage; this server holds no map
 * features, so every tile is empty: a geometry tile with no features, or a name table with no
 * names;</li>
 * <li>{@code B...}/{@code b...} (icons asked for by name): a blank 16x16 PNG.</li>
 * </ul>
 */
public final class MapData {

    /** Layer ids the map description offers: the base map and the route layer. */
    private static final int[] LAYERS = {0, 1};
    private static final String[] LAYER_NAMES = {"base", "route"};
    /** Number of zoom steps per layer; step k covers camera zooms above 4^k. */
    private static final int STEPS = 8;
    /** Step of the overview grid and its width in tiles. */
    private static final int BASE_LEVEL = 6;
    private static final int GRID_SIZE = 3;
    /** World units (2^32 per turn) per metre. */
    private static final double UNITS_PER_METRE = 107.17319;

    /** Language numbers as the client sends them (its languages' sort indexes). */
    private static final int[] LANGUAGE_NUMBERS = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 23, 25, 26, 27,
        29, 33, 35};
    private static final String[] LANGUAGE_CODES = {"en", "sv", "de", "da", "it", "nl", "es", "fr", "fi", "no",
        "pt", "en-US", "cs", "sl", "hu", "el", "pl", "ru", "tr", "zh"};

    private MapData() {
    }

    /** Answers one request body with the reply body: one record per key, in request order. */
    public static byte[] answer(byte[] body) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int pos = 8;
        while (pos < body.length) {
            int end = pos;
            while (end < body.length && body[end] != 0) {
                end++;
            }
            String key = new String(body, pos, end - pos, StandardCharsets.ISO_8859_1);
            pos = end + 1;
            if (key.length() == 0) {
                continue;
            }
            byte[] payload = payload(key);
            byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
            reply.write(keyBytes, 0, keyBytes.length);
            reply.write(0);
            writeInt(reply, payload.length);
            reply.write(payload, 0, payload.length);
        }
        return reply.toByteArray();
    }

    private static byte[] payload(String key) {
        switch (key.charAt(0)) {
            case 'C':
                return checksum("D" + key.substring(1));
            case 'c':
                return checksum("d" + key.substring(1));
            case 'D':
            case 'd':
                return description(key);
            case 'B':
            case 'b':
                return blankPng();
            case 'F':
            case 'G':
            case 'K':
            case 'M':
            case 'S':
            case 'T':
                return tile(key);
            default:
                return new byte[0];
        }
    }

    /** CRC-32 of the description the key names; 0 would make the client ask again, so 0 becomes 1. */
    private static byte[] checksum(String descriptionKey) {
        CRC32 crc = new CRC32();
        crc.update(description(descriptionKey));
        int value = (int) crc.getValue();
        if (value == 0) {
            value = 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, value);
        return out.toByteArray();
    }

    /**
     * The map description in the order Filter.parse reads it. The language is the number between
     * the first two dashes ("DX-1-javasouthend"); a key without one gets language 0.
     */
    static byte[] description(String key) {
        boolean night = key.charAt(0) == 'd';
        int language = 0;
        int first = key.indexOf('-');
        int second = first < 0 ? -1 : key.indexOf('-', first + 1);
        if (second > first + 1) {
            try {
                language = Integer.parseInt(key.substring(first + 1, second));
            } catch (NumberFormatException e) {
                language = 0;
            }
        }
        Out out = new Out();
        // map id: tile keys carry it, so day and night tiles are kept apart
        out.string(night ? "2" : "1");
        out.u8(LAYERS.length);
        for (int i = 0; i < LAYERS.length; i++) {
            // parameters of the generated step table (replaced by the explicit table below):
            // na, nb, nc, 1000 x factor, 1000 x blend, step count
            out.u16(1);
            out.u16(1);
            out.u16(0);
            out.u32(4000);
            out.u32(0);
            out.u8(STEPS);
            out.u8(LAYERS[i]);
            out.string(LAYER_NAMES[i]);
            // one entry, shown at every zoom (largest zoom 0x7fffffff) on every step (parent
            // 0xffffffff), kind 0, id = the layer id
            out.u16(1);
            out.u32(0x7fffffff);
            out.u8(0);
            out.u32(0xffffffff);
            out.u16(0);
            out.u32(LAYERS[i]);
        }
        out.u16(0);     // feature-type templates
        out.u8(0);      // timestamps
        out.u16(0);     // shared argument pool
        out.u16(0);     // styles
        out.u16(0);     // extra table
        out.u32(night ? 0x20262e : 0xf2efe9);   // background colour
        out.u32(BASE_LEVEL);
        out.u32(GRID_SIZE);
        out.u32(0);
        blocks(out);
        out.u32(0);
        out.u32(0);
        for (int i = 0; i < LAYERS.length; i++) {
            out.u8(STEPS);
            for (int k = 0; k < STEPS; k++) {
                int unit = 1 << (2 * k);                  // metres per tile-local unit
                out.u32((int) (256 * unit * UNITS_PER_METRE)); // tile size in world units
                out.u16(unit);
            }
        }
        out.utf("Stand-in map (" + languageCode(language) + (night ? ", night)" : ", day)"));
        blocks(out);
        out.u32(0);
        out.u32(LAYERS.length);
        for (int i = 0; i < LAYERS.length; i++) {
            // chunk header: length of what follows, layer id, label, tile age limit in minutes
            // (0 = never stale), then 13 flag bits: two unused, cache policy 0 (8 bits), one
            // unused, visible, enabled
            byte[] label = LAYER_NAMES[i].getBytes(StandardCharsets.ISO_8859_1);
            out.u32(4 + label.length + 1 + 4 + 2);
            out.u32(LAYERS[i]);
            out.string(LAYER_NAMES[i]);
            out.u32(0);
            out.u8(0x00);
            out.u8(0x18);
        }
        out.u32(night ? 0xe0e0e0 : 0x000000);   // label colour
        out.u32(0);
        out.u32(0);
        return out.toByteArray();
    }

    /** An empty table of feature-type blocks: block count 0, id capacity 0. */
    private static void blocks(Out out) {
        out.u32(0);
        out.u32(0);
    }

    /**
     * A tile as MapLayer.load reads it: an empty name string, then for the first stage ('F', 'G',
     * 'K') a 31-bit feature count of 0, for the second stage a name table with 0-bit widths and no
     * names; then the 16-bit mask of entries the tile lacks (none). With no content there is no
     * level field. This server holds no map features, so only the key's stage letter shapes the
     * tile; its layer, entry, language, step and position would select the features.
     */
    static byte[] tile(String key) {
        boolean geometry = key.charAt(0) == 'F' || key.charAt(0) == 'G' || key.charAt(0) == 'K';
        Out out = new Out();
        out.string("");
        if (geometry) {
            out.u32(0);     // 31-bit count 0 and the padding bit
        } else {
            out.u8(0);      // 4-bit name width 0, 4-bit index width 0: sizes and count are 0-bit
        }
        out.u16(0);
        return out.toByteArray();
    }

    private static String languageCode(int number) {
        for (int i = 0; i < LANGUAGE_NUMBERS.length; i++) {
            if (LANGUAGE_NUMBERS[i] == number) {
                return LANGUAGE_CODES[i];
            }
        }
        return "language " + number;
    }

    private static byte[] blankPng() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** Big-endian writer for the description and tile layouts. */
    private static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        void u8(int value) {
            bytes.write(value);
        }

        void u16(int value) {
            bytes.write(value >>> 8);
            bytes.write(value);
        }

        void u32(int value) {
            writeInt(bytes, value);
        }

        /** One byte per char, then a zero byte. */
        void string(String text) {
            byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
            bytes.write(b, 0, b.length);
            bytes.write(0);
        }

        /** UTF-8, then a zero byte. */
        void utf(String text) {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            bytes.write(b, 0, b.length);
            bytes.write(0);
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
