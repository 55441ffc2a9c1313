/*
 * Loads sound resources into MediaManager players, built as SoundPlayer2 objects, and declares the
 * prefetch, play, pause and close calls that players implement. Each type array pairs a file
 * extension at index 0 with a content type at index 1. Both loaders return null instead of
 * throwing when a resource cannot be read or a player cannot be made.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public abstract class MediaManager
{
    public static final String[] mp3Types = new String[] { ".mp3", "audio/mpeg" };
    public static final String[] amrWbTypes = new String[] { ".awb", "audio/amr-wb" };
    public static final String[] amrTypes = new String[] { ".awb", "audio/amr" };

    public abstract void prefetch();
    public abstract boolean play();
    public abstract void pause();
    public abstract void close();

    private static final String[] midiTypes = new String[] { ".mid", "audio/midi" };
    private static final String[] wavTypes = new String[] { ".wav", "audio/x-wav" };
    private static final String[] adpTypes = new String[] { ".adp", null };

    /**
     * Joins several resources into one in-memory stream played as a single sound of the given
     * content type; every file after the first loses its first skipLen bytes before joining.
     */
    public static final MediaManager loadConcatenated(String[] paths, String contentType, int skipLen)
    {
        MediaManager mgr = null;
        ByteArrayInputStream inStream = null;
        InputStream resStream = null;
        try {
            int numFiles = paths.length;
            int bufLen = 0;
            RingBuffer bufs = new RingBuffer();
            for (int i = 0; i < numFiles; i++) {
                boolean subseq = i > 0;
                // Every path gets the ".awb" extension, whatever contentType says.
                resStream = IconLoader.openResourceOrFail("/" + paths[i] + amrTypes[0]);
                byte[] rawBuf = new byte[resStream.available()];
                resStream.read(rawBuf, 0, rawBuf.length);
                bufs.add(rawBuf);
                // The total is known before copying: files of 100, 80 and 80 bytes with skipLen 6
                // give 100 + 74 + 74 = 248. A later file shorter than skipLen gives a negative
                // size, whose exception ends in a null result.
                bufLen += subseq ? rawBuf.length - skipLen : rawBuf.length;
                resStream.close();
                resStream = null;
            }
            byte[] joinedBuf = new byte[bufLen];
            // bufLen now tracks the last byte written, starting at -1, so each copy begins at
            // bufLen + 1; in the example the second file lands at 100 to 173 and the third at 174
            // to 247.
            bufLen = -1;
            for (int i = 0; i < bufs.count; i++) {
                boolean subseq = i > 0;
                byte[] rawBuf = (byte[]) bufs.get(i);
                // later files skip their first skipLen bytes
                System.arraycopy(
                    rawBuf, subseq ? skipLen : 0,
                    joinedBuf, bufLen + 1,
                    subseq ? (rawBuf.length - skipLen) : rawBuf.length
                );
                bufLen += subseq ? (rawBuf.length - skipLen) : rawBuf.length;
            }
            inStream = new ByteArrayInputStream(joinedBuf);
            mgr = null;
            try {
                mgr = new SoundPlayer2(inStream, contentType);
            } catch (Exception _ex) {
            }
        } catch (Exception _ex) {
        } finally {
            try {
                if (resStream != null) {
                    resStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                // Both streams are closed whether or not loading succeeded, then garbage
                // collection is requested.
                System.gc();
            } catch (Exception _ex) {
            }
        }
        return mgr;
    }

    /**
     * Opens "/" + prefix + exts[0] and plays it as content type exts[1]; any failure to open it or
     * build the player gives null.
     */
    public static final MediaManager loadSingle(String prefix, String[] exts)
    {
        MediaManager mgr = null;
        StringBuffer sb = new StringBuffer();
        sb.append("/");
        sb.append(prefix);
        sb.append(exts[0]);
        try {
            InputStream inStream = IconLoader.openResourceOrFail(sb.toString());
            mgr = new SoundPlayer2(inStream, exts[1]);
        } catch (MediaException _ex) {
        } catch (Exception _ex) {
        }
        return mgr;
    }
}
