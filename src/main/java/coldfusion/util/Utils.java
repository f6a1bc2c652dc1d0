package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Utils {

    public static String getCanonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces the first #...# part of the path with baseDir, so "#home#/logs" with "/srv/app"
     * gives "/srv/app/logs". A path without such a part is returned as it is.
     */
    public static String getResolvedPath(String path, String baseDir) {
        // With one '#' or none, end is -1 and the path is kept. Only the first pair is replaced:
        // "#a#/#b#" with "/x" gives "/x/#b#".
        int start = path.indexOf('#');
        int end = path.indexOf('#', start + 1);
        if (start < 0 || end < 0) {
            return path;
        }
        return path.substring(0, start) + baseDir + path.substring(end + 1);
    }
}
