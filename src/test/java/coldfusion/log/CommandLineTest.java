/*
 * Checks that the command-line log level property sets both the root logger and the server log
 * when a service starts.
 */
package coldfusion.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

    @Test
    void serverLogAndRootFollowTheCommandLineLevel(@TempDir Path dir) throws Exception {
        File settings = dir.resolve("log-settings.xml").toFile();
        Files.copy(LogService.class.getResourceAsStream("log-settings.xml"), settings.toPath());

        // Each pair gives the property value and the level expected after start. "Warning" becomes
        // WARN, while "debug" is expected to give ERROR rather than DEBUG.
        for (String[] levelAndExpected : new String[][] {{"Warning", "WARN"}, {"debug", "ERROR"}}) {
            System.setProperty(LogService.COLDFUSION_CLI_LOG_LEVEL, levelAndExpected[0]);
            LogService service = new LogService(settings, dir.resolve("logs").toString(), true);
            service.load();
            service.start();
            Level expected = Level.valueOf(levelAndExpected[1]);
            assertEquals(expected, LogManager.getRootLogger().getLevel());
            // Both loggers must match, so the level reaches the server log as well as the root.
            assertEquals(expected, CFLogs.SERVER_LOG.getWrappedLogger2().getLevel());
        }
    }
}
