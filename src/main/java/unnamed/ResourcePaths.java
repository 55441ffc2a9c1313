package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Resource paths selected by index; index 6 is a prefix that gets the language's locale appended.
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

        // For the strings entry the current language's locale is appended, the same name
        // IconLoader.hasStrings probes, giving a path such as "/strings_EN_midp".
        if (index == 6) {
            path = path.concat(Settings.getInstance().locale.locale);
        }

        return new DataInputStream(IconLoader.openResourceOrFail(path));
    }
}
