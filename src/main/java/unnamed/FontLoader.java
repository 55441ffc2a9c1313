/*
 * Loads bitmap fonts from resources and turns text into strips of glyph indices. get keeps one
 * loader per path in a static cache, and createStrip reads the resource on its first call. It
 * parses a case flag, the charset and one advance width per glyph, sums the widths into x offsets
 * within one shared glyph image, then loads that image. Each call then maps characters to charset
 * indices and wraps them, with the offsets, widths and image, in a TextStrip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class FontLoader {

    private static Hashtable cache = new Hashtable();
    private String resourcePath;
    private Image image;
    private boolean caseSensitive;
    private byte advances[];
    private short offsets[];
    private String charset;
    private int imageHeight;
    private int spaceIndex;

    private FontLoader(String path) {
        resourcePath = path;
    }

    public final TextStrip createStrip(String text) {
        // The resource is read only while image is null. A missing resource or a read error
        // returns null with image still null, so a later call tries again.
        if (image == null) {
            InputStream in = null;
            try {
                if ((in = getClass().getResourceAsStream(resourcePath)) == null) {
                    return null;
                }
                // Header: case flag, charset, then one advance width per glyph, followed by the glyph image
                DataInputStream data = new DataInputStream(in);
                caseSensitive = data.readBoolean();
                String chars = data.readUTF();
                charset = chars;
                spaceIndex = chars.indexOf(' ');
                int glyphCount = chars.length();
                advances = new byte[glyphCount];
                offsets = new short[glyphCount];
                // Offsets are running sums of the advances; widths 3, 5, 4 give offsets 0, 3, 8.
                short offset = 0;
                for (int glyph = 0; glyph < glyphCount; glyph++) {
                    byte advance;
                    advances[glyph] = advance = data.readByte();
                    offsets[glyph] = offset;
                    offset += advance;
                }

                image = Image.createImage(in);
                imageHeight = image.getHeight();
                // Dropping the path once the image exists ties the loader to its loaded data;
                // later calls skip the read because image is set.
                resourcePath = null;
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Fonts that are not case-sensitive are matched against the lowercased text.
        if (!caseSensitive) {
            text = text.toLowerCase();
        }
        int indices[] = new int[text.length()];
        for (int k = indices.length - 1; k >= 0; k--) {
            char c;
            // A newline is marked -2. A character missing from the charset gets -1 from indexOf.
            if ((c = text.charAt(k)) == '\n') {
                indices[k] = -2;
            } else {
                indices[k] = charset.indexOf(c);
            }
        }

        return new TextStrip(image, indices, offsets, advances, imageHeight, spaceIndex, 1);
    }

    /**
     * The same loader, and so the same loaded image, is returned for every call with an equal
     * path.
     */
    public static final FontLoader get(String path) {
        FontLoader loader;
        if ((loader = (FontLoader) cache.get(path)) == null) {
            loader = new FontLoader(path);
            cache.put(path, loader);
        }
        return loader;
    }
}
