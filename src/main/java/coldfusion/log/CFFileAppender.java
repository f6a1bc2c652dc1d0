package coldfusion.log;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The log4j 1 rolling file appender of one log file.
 */
public class CFFileAppender extends RollingFileAppender {

    private Logger primaryLogger;
    private boolean throwablesOnly;

    public CFFileAppender(String fileName, boolean append) {
        setFile(fileName);
        setAppend(append);
    }

    /**
     * The logger that this appender was made for.
     */
    public void setPrimaryLogger(Logger logger) {
        primaryLogger = logger;
    }

    /**
     * When on, events that carry no throwable are skipped.
     */
    public void logThrowablesOnly(boolean b) {
        throwablesOnly = b;
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        // This check sits in subAppend, so it runs only after log4j 1 has applied the threshold
        // and filters.
        if (!throwablesOnly || event.getThrowableInformation() != null) {
            super.subAppend(event);
        }
    }

    /**
     * Closes the file and deletes it; true when it is gone.
     */
    public boolean delete() {
        // Close comes first so the open stream no longer holds the file; a file that was already
        // missing also counts as deleted.
        close();
        File f = new File(getFile());
        return f.delete() || !f.exists();
    }
}
