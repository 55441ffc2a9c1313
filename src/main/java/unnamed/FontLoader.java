package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a resource. One loader per path stays cached for the program's lifetime.
 */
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

    private FontLoader(String s) {
        resourcePath = s;
    }

    public final TextStrip createStrip(String s) {
        // Loads on first use. A missing resource or read error returns null and the next call
        // retries, since resourcePath is cleared only after success.
        if (image == null) {
            InputStream inputstream = null;
            try {
                if ((inputstream = getClass().getResourceAsStream(resourcePath)) == null) {
                    return null;
                }
                // Header: case flag, charset, then one advance width per glyph, followed by the glyph image
                DataInputStream datainputstream = new DataInputStream(inputstream);
                caseSensitive = datainputstream.readBoolean();
                String s1 = datainputstream.readUTF();
                charset = s1;
                spaceIndex = s1.indexOf(' ');
                int i = s1.length();
                advances = new byte[i];
                offsets = new short[i];
                short offset = 0;
                for (int j = 0; j < i; j++) {
                    byte advance;
                    advances[j] = advance = datainputstream.readByte();
                    // Offsets are each glyph's x position in the image, e.g. advances 3, 5, 4 give
                    // 0, 3, 8. Their sum must fit in a short.
                    offsets[j] = offset;
                    offset += advance;
                }

                // The glyph image follows the header in the same stream.
                image = Image.createImage(inputstream);
                imageHeight = image.getHeight();
                resourcePath = null;
            } catch (IOException ioexception) {
                return null;
            } finally {
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (!caseSensitive) {
            // Lowercased before lookup, so uppercase letters use the lowercase glyphs.
            s = s.toLowerCase();
        }
        int indices[] = new int[s.length()];
        for (int k = indices.length - 1; k >= 0; k--) {
            char c;
            if ((c = s.charAt(k)) == '\n') {
                // A newline maps to -2, and a character missing from the charset maps to -1.
                indices[k] = -2;
            } else {
                indices[k] = charset.indexOf(c);
            }
        }

        return new TextStrip(image, indices, offsets, advances, imageHeight, spaceIndex, 1);
    }

    public static final FontLoader get(String s) {
        FontLoader loader;
        if ((loader = (FontLoader) cache.get(s)) == null) {
            loader = new FontLoader(s);
            cache.put(s, loader);
        }
        return loader;
    }
}
