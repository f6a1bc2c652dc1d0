/*
 * Runs LogServiceExample in a separate JVM with AWS_LAMBDA_FUNCTION_NAME set, which
 * ServerlessUtil.isLambdaEnv checks. It expects the server line on standard output in the console
 * format, and no server.log file.
 */
package coldfusion.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import coldfusion.log.example.LogServiceExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LambdaTest {

    @Test
    void inLambdaLinesGoToTheConsole(@TempDir Path dir) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LogServiceExample.class.getName(), dir.toString());
        builder.environment().put("AWS_LAMBDA_FUNCTION_NAME", "test");
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // All output is read before waitFor, so the child can't stall on a full pipe. Standard
        // error is merged into the same stream above.
        String out = new String(process.getInputStream().readAllBytes());

        assertEquals(0, process.waitFor(), out);
        assertTrue(out.matches("(?s).*\\w{3} \\d+, \\d{4} \\d\\d:\\d\\d:\\d\\d Error \\[main\\] - The server is ready\\..*"), out);
        assertFalse(Files.exists(dir.resolve("logs/server.log")));
    }
}
