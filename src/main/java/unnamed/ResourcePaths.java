package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Resource paths selected by index; index 6 is a prefix that gets the locale code appended.
 */
public final class ResourcePaths {

    public static String[] PATHS = {
        "/iconimages",// index 0
        "/mapimages",
        "/mapitiimages",
        "/guideimages",
        "/small_guideimages",
        "/itiimages",  // index 5
        "/strings_",   // index 6
        "/ne",         // index 7
        "/nw",         // index 8
        "/se",         // index 9
        "/sw"          // index 10
    };

    public final DataInputStream open(int index) throws IOException {
        String path = PATHS[index];

        // For the strings entry the current locale code is appended, giving a path such as
        // "/strings_" + code.
        if (index == 6) {
            Object localeRef = null;
            path = path.concat(Settings.getInstance().locale.code);
        }

        return new DataInputStream(IconLoader.openResourceOrFail(path));
    }
}
