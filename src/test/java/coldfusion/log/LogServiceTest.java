/*
 * Starts one LogService for the whole class and checks what reaches the log files and the console.
 * The tests share the service, the log folder and the captured console, and JUnit sets no order
 * among them. So each test uses its own log, or asserts with contains and patterns that hold
 * whatever ran before.
 */
package coldfusion.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LogService started once, as a server starts it, with no log4j2.properties beside its settings.
 */
class LogServiceTest {

    /**
     * Matches the quoted date and time columns, two digits per part, such as
     * "01/02/24","13:05:09".
     */
    static final String DATE_TIME = "\"\\d\\d/\\d\\d/\\d\\d\",\"\\d\\d:\\d\\d:\\d\\d\"";

    @TempDir
    static Path dir;
    static Path logs;
    static File settings;
    static LogService service;
    static ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        settings = dir.resolve("log-settings.xml").toFile();
        Files.copy(LogService.class.getResourceAsStream("log-settings.xml"), settings.toPath());
        logs = dir.resolve("logs");
        LogService first = new LogService(settings, logs.toString());
        first.load();
        // A first service stores a disabled list holding the built-in feed.log and a user log,
        // quiet.log, that doesn't exist yet. The started service reads that list.
        first.getDisabledForLogging().addAll(List.of("feed.log", "quiet.log"));
        first.store();

        // Standard output is captured before start, so the console lines the service writes land
        // in console.
        System.setOut(new PrintStream(console, true));
        service = new LogService(settings, logs.toString());
        service.load();
        service.start();
    }

    static String read(String name) throws Exception {
        return Files.readString(logs.resolve(name));
    }

    static LogService reload() throws Exception {
        LogService again = new LogService(settings, logs.toString());
        again.load();
        return again;
    }

    @Test
    void startAttachesTheBuiltInLogs() throws Exception {
        assertTrue(Files.isDirectory(logs));
        // Every built-in logger has an appender named after itself. It writes to the log folder,
        // under the part of the logger name after "coldfusion." plus ".log".
        for (Field field : CFLogs.class.getFields()) {
            Logger l = (Logger) field.get(null);
            String file = l.getWrappedLogger2().getName().substring("coldfusion.".length()) + ".log";
            Appender appender = l.getWrappedLogger2().getAppenders().get(l.getWrappedLogger2().getName());
            assertEquals(logs.resolve(file).toString(), ((RollingFileAppender) appender).getFileName());
        }
        assertEquals(34, CFLogs.class.getFields().length);
        Map<String, Appender> root = ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).getAppenders();
        // The root writes exception.log at INFO, taken from the stored "Information" priority.
        // feed.log is off because of the stored list.
        assertEquals(logs.resolve("exception.log").toString(), ((RollingFileAppender) root.get("root")).getFileName());
        assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
        assertFalse(CFLogs.FEED_LOG.isLoggingEnabled());

        CFLogs.FTP_LOG.error("to the console");
        // The line follows the default console pattern: month, day, year and time, then severity
        // and thread.
        assertTrue(console.toString().matches("(?s).*\\w{3} \\d+, \\d{4} \\d\\d:\\d\\d:\\d\\d Error \\[main\\] - to the console.*"));
    }

    @Test
    void writesCsvLinesAndThrowablesReachExceptionLog() throws Exception {
        CFLogs.APPLICATION_LOG.error("text");
        // A Throwable given as the message is written as its toString in the CSV row. Its stack
        // trace, which names this method, goes to exception.log.
        CFLogs.APPLICATION_LOG.fatal(new IllegalStateException("broken"));
        String[] lines = read("application.log").split("\\R");
        assertEquals("\"Severity\",\"ThreadID\",\"Date\",\"Time\",\"Application\",\"Message\"", lines[0]);
        // Row 1 is the first event after the header. The Application column is empty because no
        // name is in the ThreadContext.
        assertTrue(lines[1].matches("\"Error\",\"main\"," + DATE_TIME + ",,\"text\""), lines[1]);
        assertTrue(lines[2].matches("\"Fatal\",\"main\"," + DATE_TIME + ",,\"java.lang.IllegalStateException: broken\""), lines[2]);
        assertTrue(read("exception.log").contains("at coldfusion.log.LogServiceTest.writesCsvLinesAndThrowablesReachExceptionLog"));
    }

    @Test
    void applicationNameAndNestedContextFillTheirColumns() throws Exception {
        ThreadContext.put(ApplicationNamePatternConverter.APPLICATION_NAME_KEY, "shop");
        ThreadContext.push("outer");
        ThreadContext.push("inner");
        try {
            CFLogs.MAILSENT_LOG.error("text");
        } finally {
            // Cleared in a finally, so later tests on the main thread carry no name or stack.
            ThreadContext.clearAll();
        }
        String line = read("mailsent.log").split("\\R")[1];
        // The name fills the unquoted Application column. The stack entries, joined by a space,
        // follow the message with no gap.
        assertTrue(line.matches("\"Error\",\"main\"," + DATE_TIME + ",shop,\"textouter inner\""), line);
    }

    @Test
    void axisAndWebSocketLoggersPrintToTheConsole() {
        LogManager.getLogger("org.apache.axis").warn("axis warning");
        LogManager.getLogger("org.apache.axis").info("axis information");
        LogManager.getLogger("coldfusion.tagext.net.websocket").error("socket error");
        String out = console.toString();
        // Axis warnings print with their prefix, while its information lines are filtered out. The
        // websocket logger prints too.
        assertTrue(out.contains("AXIS WARN  org.apache.axis - axis warning"), out);
        assertFalse(out.contains("axis information"));
        assertTrue(out.contains("WebSocket ERROR coldfusion.tagext.net.websocket - socket error"), out);
    }

    @Test
    void changesToTheSettingsAreStored() throws Exception {
        // A direct put on the settings map is stored just as a setSettings call is, as the reloads
        // show.
        service.getSettings().put("consoleVisible", Boolean.TRUE);
        service.setSettings(Map.of("enableOSLogging", Boolean.TRUE));
        assertTrue(reload().isConsoleVisible());
        assertTrue(reload().isOsLoggingEnabled());
    }

    @Test
    void userLogs() throws Exception {
        Logger mine = service.getUserLog("mine");
        assertSame(mine, service.getUserLog("MINE"));
        mine.error("in my log");
        assertTrue(read("mine.log").contains("\"in my log\""));

        // A name that climbs out of the folder still yields a logger. The failure is recorded in
        // server.log, and no file is made outside the folder.
        assertNotNull(service.getUserLog("../escape"));
        assertTrue(read("server.log").contains("InvalidLogFileException"));
        assertFalse(Files.exists(dir.resolve("escape.log")));
    }

    @Test
    void deletingAnOpenLogStartsItAfresh() throws Exception {
        Logger gone = service.getUserLog("gone");
        gone.error("before");
        // Deleting an open log removes its file, and the next line creates it anew.
        service.deleteLog(logs.resolve("gone.log").toString());
        assertFalse(Files.exists(logs.resolve("gone.log")));
        gone.error("after");
        assertTrue(read("gone.log").contains("\"after\""));
    }

    @Test
    void archiveLogStartsAfreshThenRollsOnEachCall() throws Exception {
        Files.writeString(logs.resolve("arch.log"), "stale\n");
        // The first get truncates an existing file. A later get of the same name rolls the current
        // file to arch.1.log before the next run.
        Logger arch = service.getArchiveLog("arch");
        arch.error("first run");
        assertFalse(read("arch.log").contains("stale"));
        assertSame(arch, service.getArchiveLog("arch"));
        arch.error("second run");
        assertTrue(read("arch.1.log").contains("first run"));
        assertFalse(read("arch.log").contains("first run"));
    }

    @Test
    void rollLogs() throws Exception {
        CFLogs.SCHEDULER_LOG.error("before the roll");
        service.getUserLog("rolled").error("user line");
        service.rollLogs();
        assertTrue(read("scheduler.1.log").contains("before the roll"));
        assertTrue(read("rolled.1.log").contains("user line"));
    }

    @Test
    void rollLog() throws Exception {
        CFLogs.RDS_LOG.error("rds line");
        service.rollLog(logs.resolve("rds.log").toString());
        assertTrue(read("rds.1.log").contains("rds line"));

        Files.writeString(logs.resolve("fresh.log"), "no appender yet\n");
        // A file with no appender yet still rolls. A path outside the log folder throws
        // IllegalStateException.
        service.rollLog(logs.resolve("fresh.log").toString());
        assertTrue(read("fresh.1.log").contains("no appender yet"));

        assertThrows(IllegalStateException.class, () -> service.rollLog(dir.resolve("outside.log").toString()));
    }

    @Test
    void disableAndEnableLogging() throws Exception {
        service.disableLogging("mail.log");
        // Disabling again in a different case is accepted. The list is stored at once, and
        // enabling takes the entry back out.
        service.disableLogging("MAIL.log");
        CFLogs.MAIL_LOG.error("hidden");
        assertFalse(service.isLoggingEnable("mail.log"));
        assertTrue(reload().getDisabledForLogging().contains("mail.log"));
        service.enableLogging("mail.log");
        CFLogs.MAIL_LOG.error("shown");
        assertFalse(read("mail.log").contains("hidden"));
        assertTrue(read("mail.log").contains("shown"));
        assertFalse(reload().getDisabledForLogging().contains("mail.log"));

        // An unknown file is refused. A user log on the stored list starts disabled, and a dotted
        // name is looked up with or without ".log".
        assertThrows(LogService.InvalidLogFileException.class, () -> service.disableLogging("nothing.log"));
        assertFalse(service.getUserLog("quiet").isLoggingEnabled());
        service.getUserLog("my.app");
        service.disableLogging("my.app.log");
        assertFalse(service.isLoggingEnable("my.app"));
    }
}
