package coldfusion.log.example;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import coldfusion.log.CFLogs;
import coldfusion.log.LogService;

/**
 * Does the server's part: copies the shipped settings into the folder it is given, starts the
 * log service on them with a log folder there, and writes a few lines.
 */
public class LogServiceExample {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/example");
        dir.mkdirs();
        File settings = new File(dir, "log-settings.xml");
        // Copies replace older ones, so each run starts from the shipped settings and writes into
        // dir, never into the classpath.
        for (String name : new String[] {settings.getName(), "log4j2.properties"}) {
            // A missing resource gives null here, and Files.copy then throws NullPointerException.
            try (InputStream in = LogService.class.getResourceAsStream(name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        LogService logService = new LogService(settings, new File(dir, "logs").getAbsolutePath());
        logService.load();
        logService.start();

        // LambdaTest runs this main with AWS_LAMBDA_FUNCTION_NAME set and expects this server line
        // on the console and no server.log file.
        CFLogs.APPLICATION_LOG.error("The application has started.");
        CFLogs.SERVER_LOG.error("The server is ready.");
        logService.getUserLog("example").error("A line in a user log.");

        System.out.println("Log folder: " + logService.getLogDirectory());
    }
}
