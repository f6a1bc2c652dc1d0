package coldfusion.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * One Logger per name, around log4j2's logger of that name. A logger that is switched off writes
 * nothing. A Throwable handed in as the message also goes on as the event's throwable, so its
 * stack trace reaches the appenders that print throwables.
 */
public class Logger {

    /**
     * computeIfAbsent gives each name exactly one instance, even when several threads ask at once.
     */
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    private final org.apache.logging.log4j.core.Logger logger;
    /**
     * volatile, so switching a log off on one thread takes effect at once for threads that are
     * logging.
     */
    private volatile boolean loggingEnabled = true;

    private Logger(String name) {
        // The cast needs log4j2's core implementation behind LogManager; any other back end fails
        // here with ClassCastException.
        logger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, Logger::new);
    }

    /**
     * True only for names already requested through getLogger, not for every log4j2 logger.
     */
    public static boolean isLogger(String name) {
        return loggers.containsKey(name);
    }

    public org.apache.logging.log4j.core.Logger getWrappedLogger2() {
        return logger;
    }

    public void setLoggingEnabled(boolean b) {
        loggingEnabled = b;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void error(Object message) {
        log(Level.ERROR, message);
    }

    public void fatal(Object message) {
        log(Level.FATAL, message);
    }

    private void log(Level level, Object message) {
        if (loggingEnabled) {
            logger.log(level, message, message instanceof Throwable ? (Throwable) message : null);
        }
    }
}
