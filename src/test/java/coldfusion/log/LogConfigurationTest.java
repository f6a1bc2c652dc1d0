/*
 * Starts a service with a custom log4j2 XML configuration and a log4j2.properties beside the
 * settings. It checks that the root logger follows the XML, that the built-in application log
 * still writes to the log folder, and that the properties file is rewritten.
 */
package coldfusion.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A start with an XML logging configuration handed in and a log4j2.properties beside the settings.
 */
class LogConfigurationTest {

    @Test
    void xmlConfigurationAndLog4j2PropertiesAreApplied(@TempDir Path dir) throws Exception {
        File settings = dir.resolve("log-settings.xml").toFile();
        Files.copy(LogService.class.getResourceAsStream("log-settings.xml"), settings.toPath());
        // The basepath line starts stale. After start it is expected to hold the log folder plus a
        // trailing separator, while the comment and the status line stay as they were, in order.
        Files.writeString(dir.resolve("log4j2.properties"), "# the folder\nproperty.basepath = old/\nstatus = error\n");
        Path own = dir.resolve("own.log");
        Path xml = Files.writeString(dir.resolve("log4j2.xml"), "<Configuration><Appenders>"
                + "<File name=\"own\" fileName=\"" + own + "\"><PatternLayout pattern=\"own %m%n\"/></File>"
                + "</Appenders><Loggers><Root level=\"error\"><AppenderRef ref=\"own\"/></Root></Loggers></Configuration>");
        Path logs = dir.resolve("logs");

        LogService service = new LogService(settings, logs.toString());
        service.load();
        // Handed in between load and start.
        service.setXMLConfiguration(xml.toUri().toURL());
        service.start();
        LogManager.getRootLogger().error("to the root");
        CFLogs.APPLICATION_LOG.error("to the application");

        // The root writes "own " plus the message to own.log, while the application line arrives
        // quoted in the log folder's application.log.
        assertTrue(Files.readString(own).contains("own to the root"));
        assertTrue(Files.readString(logs.resolve("application.log")).contains("\"to the application\""));
        assertEquals(List.of("# the folder", "property.basepath = " + logs + File.separator, "status = error"),
                Files.readAllLines(dir.resolve("log4j2.properties")));
    }
}
