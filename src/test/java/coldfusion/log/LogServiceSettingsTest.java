/*
 * Loads and stores LogService settings against a fresh copy of the shipped log-settings.xml,
 * without starting the service, and checks what a second load reads back.
 */
package coldfusion.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import coldfusion.server.ServiceException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LogService's settings, loaded and stored without starting it.
 */
class LogServiceSettingsTest {

    @TempDir
    Path dir;
    File settings;
    String logs;

    @BeforeEach
    void copySettings() throws Exception {
        settings = dir.resolve("log-settings.xml").toFile();
        Files.copy(LogService.class.getResourceAsStream("log-settings.xml"), settings.toPath());
        logs = dir.resolve("logs").toString();
    }

    /**
     * Each call builds a new service on the same settings file and log path, so a load after a
     * change shows what was written to disk.
     */
    LogService load() throws Exception {
        LogService service = new LogService(settings, logs);
        service.load();
        return service;
    }

    @Test
    void loadReadsTheFileAndTheLocalLogDirectoryWins() throws Exception {
        LogService service = load();
        assertEquals(List.of(), service.getDisabledForLogging());
        assertEquals("Information", service.getPriority());
        assertEquals(LogService.DEFAULT_PATTERN, service.getPattern());
        assertEquals(10000, service.getMaxFileSize());
        // A load of the unchanged shipped file reports the path passed to the constructor.
        assertEquals(logs, service.getLogDirectory());

        // Once stored, "#home#/stored" comes back resolved against the temp folder that holds the
        // settings, and it wins over the constructor's path.
        service.getSettings().put("logDirectory", "#home#/stored");
        service.store();
        assertEquals(dir.resolve("stored").toString(), load().getLogDirectory());

        // An unreadable settings file makes load fail with ServiceException.
        Files.writeString(settings.toPath(), "not a settings file");
        assertThrows(ServiceException.class, this::load);
    }

    @Test
    void settersStoreAtOnce() throws Exception {
        LogService service = load();
        // Each setter persists at once, with no store call. An unknown priority such as "Loud" is
        // refused.
        service.setPriority("Warning");
        assertThrows(LogService.UnknownPriorityException.class, () -> service.setPriority("Loud"));
        service.setMaxFileSize(3000000);
        service.setMaxFileBackup(3);
        service.setPattern("%p %m%n");
        service.setOsLoggingEnabled(true);
        service.setLogDirectory("#home#/other");

        LogService stored = load();
        assertEquals("Warning", stored.getPriority());
        assertEquals(3000000, stored.getMaxFileSize());
        assertEquals(3, stored.getMaxFileBackup());
        assertEquals("%p %m%n", stored.getPattern());
        assertTrue(stored.isOsLoggingEnabled());
        assertFalse(stored.isConsoleVisible());
        assertEquals(dir.resolve("other").toString(), stored.getLogDirectory());
        // Setting the log directory also creates the folder.
        assertTrue(Files.isDirectory(dir.resolve("other")));
    }

    @Test
    void missingConsolePatternGetsItsDefaultAndIsStored() throws Exception {
        LogService service = load();
        service.getSettings().remove("consolePattern");
        // With consolePattern removed, a load fills in the default and writes it back, as the
        // stored map of the second load shows.
        service.store(false);
        assertEquals("%d{MMM d, yyyy HH:mm:ss} %p [%t] - %m%n", load().getConsolePattern());
        assertEquals("%d{MMM d, yyyy HH:mm:ss} %p [%t] - %m%n", load().getSettings().get("consolePattern"));
    }

    @Test
    void storeWritesTheListThenTheSettings() throws Exception {
        LogService service = load();
        service.getDisabledForLogging().add("mail.log");
        service.getSettings().put("pattern", "%m%n");
        // Storing a change writes both the disabled-for-logging list and the whole settings map.
        service.store("pattern", "%m%n", LogService.DEFAULT_PATTERN);
        LogService stored = load();
        assertEquals(List.of("mail.log"), stored.getDisabledForLogging());
        assertEquals(service.getSettings(), stored.getSettings());
    }

    @Test
    void deleteLogStaysInTheLogFolder() throws Exception {
        Path logDir = Files.createDirectories(dir.resolve("logs"));
        Path inside = Files.writeString(logDir.resolve("old.log"), "x");
        // The sibling folder "logs2" shares the "logs" prefix, and deleteLog must still refuse a
        // file in it.
        Path sibling = Files.writeString(Files.createDirectories(dir.resolve("logs2")).resolve("keep.log"), "x");
        load().deleteLog(sibling.toString());
        assertTrue(Files.exists(sibling));

        // A log path given relative to the working directory must still match a file inside the
        // folder.
        logs = Paths.get("").toAbsolutePath().relativize(logDir).toString();
        load().deleteLog(inside.toString());
        assertFalse(Files.exists(inside));
    }

    @Test
    void startFailsWhenTheLogFolderIsAFile() throws Exception {
        // A plain file where the log folder should be makes start fail.
        Files.writeString(dir.resolve("logs"), "a file");
        LogService service = load();
        assertThrows(ServiceException.class, service::start);
    }

    @Test
    void systemLogsAndLoggersByName() throws Exception {
        // System log names match without regard to case. getLogger returns the shared CFLogs
        // instance.
        assertTrue(LogService.isSystemLog("Server.LOG"));
        assertFalse(LogService.isSystemLog("mail.log"));
        assertSame(CFLogs.SERVER_LOG, load().getLogger("coldfusion.server"));
    }
}
