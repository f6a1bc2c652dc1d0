/*
 * Tells Windows apart by its backslash file separator.
 */
package coldfusion.server;

import java.io.File;

public class SystemInfo {

    public static boolean isWindows() {
        return File.separatorChar == '\\';
    }
}
