/*
 * Runs the logging service. It loads a persisted disabled-log list and settings map from a
 * serialized settings file. On start it creates the log directory and attaches a size-rolling
 * log4j2 file appender to each built-in logger, plus exception.log on the root logger. It then
 * applies one level to the root logger and to every configured logger. User and archive logs get
 * their appenders lazily on first request and are cached by lowercased name. Setters write into
 * the shared settings map and persist at once, and appender builders read size, backup count and
 * pattern from that map, so settings must be present (via load or setSettings) before start or any
 * getter.
 */
package coldfusion.log;

import coldfusion.runtime.NeoException;
import coldfusion.server.ConfigMap;
import coldfusion.server.LoggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Relies on the inherited serialize, deserialize and setWatchFile for the settings file. Appenders
 * are tracked both by canonical file path (for roll and delete) and by logger or file name (for
 * enable and disable).
 */
public class LogService extends ServiceBase implements LoggingService {

    public static final long DEFAULT_MAX_FILE_SIZE = 10000000;

    public static final int DEFAULT_MAX_FILE_BACKUP = 10;
    public static final String CF5_PATTERN = "\"%p\",\"%t\",%d{\"MM/dd/yy\",\"HH:mm:ss\"},%a,\"%m%x\"%n";
    /**
     * getLog4j2Pattern rewrites this for log4j2: %p gains the level-name map and %x becomes %z, so
     * the same stored pattern drives both logging APIs.
     */
    public static final String DEFAULT_PATTERN = "\"%p\",\"%t\",%d{\"MM/dd/yy\",\"HH:mm:ss\"},%a,\"%m%x\"%n";


    public static final String PRIORITY_FATAL = "Fatal";
    public static final String PRIORITY_ERROR = "Error";
    public static final String PRIORITY_WARN = "Warning";
    public static final String PRIORITY_WARN2 = "Warn";
    public static final String PRIORITY_INFO = "Information";
    public static final String PRIORITY_INFO2 = "Info";
    public static final String PRIORITY_DEBUG = "Debug";
    /**
     * Appended right after %p so log4j2 prints the words on the right instead of its own level
     * names. For example, a WARN event prints Warning, matching the priority strings above.
     */
    public static final String LOGLEVEL_NAME_MAP = "{WARN=Warning, DEBUG=Debug, ERROR=Error, TRACE=Trace, INFO=Information, FATAL=Fatal}";
    /**
     * Appended once to exception-logging patterns so each logged throwable is written with its
     * full stack trace.
     */
    public static final String LOGLEVEL_FULL_EXCEPTION = "%ex{full}";
    public static final String LOGLEVEL_PRIORITY_CHAR_1 = "%p";
    public static final String LOGLEVEL_PRIORITY_CHAR_2 = "%-5p";
    /**
     * Older patterns use %x for the detail part of a message; getLog4j2Pattern replaces every %x
     * with %z.
     */
    public static final String LOGLEVEL_DETAILED_MESSAGE_OLD_CHAR = "%x";
    public static final String LOGLEVEL_DETAILED_MESSAGE_NEW_CHAR = "%z";
    public static final String NO_LOG="Off";

    /**
     * System property read by getCliArgLogLevel in command-line mode. Only exact, case-sensitive
     * priority strings are accepted; anything else falls back to Error.
     */
    public static final String COLDFUSION_CLI_LOG_LEVEL="coldfusion.cli.log.level";

    /**
     * Keys are lowercased, so toLog4JLevel accepts any case. Both Warn spellings and both Info
     * spellings map to one level, and Trace and Off are absent.
     */
    public static Map<String, Level> levelTable;
    public static Map<String, org.apache.logging.log4j.Level> level2Table;
    /**
     * Unlike the tables above, keys keep their original case, so a lowercased lookup finds
     * nothing. Off is 0, Fatal and Error share 1, the Warn spellings 2, the Info spellings 3 and
     * Debug 4.
     */
    public static Map<String, String> levelToIntegerTable;

    /**
     * Fallback directory when settings hold no logDirectory. Its parent is the base that paths
     * containing # resolve against.
     */
    private String _logDirectoryPath;
    /**
     * Set only at the end of a start that threw nothing.
     */
    private boolean _hasStarted = false;
    /**
     * Optional log4j2 configuration; when set, start reconfigures log4j2 from it before any
     * appender is added.
     */
    private URL _logConfig;
    /**
     * Keyed by lowercased name without .log. getUserLog replaces the whole map under lock instead
     * of mutating it, so readers outside the lock never see a half-updated map.
     */
    private Map<String, Logger> _userLogs = new HashMap<String, Logger>();
    /**
     * Same copy-and-replace scheme as _userLogs, for logs under coldfusion.car.
     */
    private Map<String, Logger> _archiveLogs = new HashMap<String, Logger>();
    private File _configFile;
    private boolean isCommandLine=false;

    /**
     * log4j1 appenders keyed by canonical file path. deleteLog and rollLog consult it alongside
     * the log4j2 map, and rollLogs walks both.
     */
    private HashMap<String, CFFileAppender> _fileAppenders = new HashMap<String, CFFileAppender>();

    /**
     * log4j2 appenders keyed by canonical file path, filled only by createFileAppender2. A
     * recreated appender for the same path replaces the earlier entry.
     */
    private HashMap<String, RollingFileAppender> _fileAppenders2 = new HashMap<>();
    /**
     * Built-in loggers keyed by lowercased file name such as server.log, filled by loadLoggers.
     * Enable, disable and isLoggingEnable look here before falling back to user logs.
     */
    private HashMap<String, Logger> _fileNameVsLogger = new HashMap<String, Logger>();

    /**
     * Persisted settings read by key throughout: logDirectory, priority, pattern, consolePattern,
     * maxFileSize, maxFileBackup, consoleVisible and enableOSLogging.
     */
    private ConfigMap _settings;

    //names of the log files for which logging is disabled
    private List<String> disabledForLogging;

    /**
     * Lowercased file names; isSystemLog lowercases its argument before the lookup.
     */
    private static HashSet<String> systemLogs = new HashSet<String>();

    static {

        // Filled once at class load. The maps are public and mutable, so anything added later is
        // seen by every lookup.
        levelTable = new HashMap<String, Level>();
        levelTable.put(PRIORITY_FATAL.toLowerCase(), Level.FATAL);
        levelTable.put(PRIORITY_ERROR.toLowerCase(), Level.ERROR);
        levelTable.put(PRIORITY_WARN.toLowerCase(), Level.WARN);
        levelTable.put(PRIORITY_WARN2.toLowerCase(), Level.WARN);
        levelTable.put(PRIORITY_INFO.toLowerCase(), Level.INFO);
        levelTable.put(PRIORITY_INFO2.toLowerCase(), Level.INFO);
        levelTable.put(PRIORITY_DEBUG.toLowerCase(), Level.DEBUG);


        level2Table = new HashMap<String, org.apache.logging.log4j.Level>();
        level2Table.put(PRIORITY_FATAL.toLowerCase(), org.apache.logging.log4j.Level.FATAL);
        level2Table.put(PRIORITY_ERROR.toLowerCase(), org.apache.logging.log4j.Level.ERROR);
        level2Table.put(PRIORITY_WARN.toLowerCase(), org.apache.logging.log4j.Level.WARN);
        level2Table.put(PRIORITY_WARN2.toLowerCase(), org.apache.logging.log4j.Level.WARN);
        level2Table.put(PRIORITY_INFO.toLowerCase(), org.apache.logging.log4j.Level.INFO);
        level2Table.put(PRIORITY_INFO2.toLowerCase(), org.apache.logging.log4j.Level.INFO);
        level2Table.put(PRIORITY_DEBUG.toLowerCase(), org.apache.logging.log4j.Level.DEBUG);

        levelToIntegerTable = new HashMap<String, String>();
        levelToIntegerTable.put(NO_LOG, "0");
        levelToIntegerTable.put(PRIORITY_FATAL, "1");
        levelToIntegerTable.put(PRIORITY_ERROR, "1");
        levelToIntegerTable.put(PRIORITY_WARN, "2");
        levelToIntegerTable.put(PRIORITY_WARN2, "2");
        levelToIntegerTable.put(PRIORITY_INFO, "3");
        levelToIntegerTable.put(PRIORITY_INFO2, "3");
        levelToIntegerTable.put(PRIORITY_DEBUG, "4");

        systemLogs.add("wddx.log");

        systemLogs.add("application.log");
        systemLogs.add("exception.log");
        systemLogs.add("server.log");
        systemLogs.add("audit.log");
        systemLogs.add("restservice.log");
        systemLogs.add("esapiconfig.log");
        systemLogs.add("axis2.log");
        systemLogs.add("hibernatesql.log");
        systemLogs.add("migration.log");
        systemLogs.add("coldfusion-out.log");
        systemLogs.add("coldfusion-error.log");
        systemLogs.add("usagedata.log");
    }

    public static class ConfigurationNotFoundException extends NeoException {
    }

    /**
     * Thrown by createLogsDir when the path still is not a directory after mkdirs, for example
     * when a plain file already has that name.
     */
    public static class InvalidLogDirectoryException extends NeoException {
        public String logDirectory;

        InvalidLogDirectoryException(String path) {
            logDirectory = path;
        }
    }

    /**
     * Thrown by resolveLogFile for a name that escapes the log directory, and by enableLogging and
     * disableLogging for names matching no known logger.
     */
    public static class InvalidLogFileException extends NeoException {
        public String logFile;

        InvalidLogFileException(String path) {
            logFile = path;
        }
    }

    /**
     * Carries the underlying Throwable, returned by getRootCause.
     */
    public static class InternalException extends NeoException {
        protected Throwable _rootCause;

        InternalException(Throwable th) {
            _rootCause = th;
        }

        public Throwable getRootCause() {
            return _rootCause;
        }
    }

    public static class WindowsEventLogInitializationException extends InternalException {
        WindowsEventLogInitializationException(Throwable th) {
            super(th);
        }
    }

    public static class SyslogInitializationException extends NeoException {
        SyslogInitializationException(Throwable th) {
            super(th);
        }
    }

    /**
     * Thrown by toLog4JLevel and toLog4J2Level for names missing from their tables, for example
     * Trace or Off.
     */
    public static class UnknownPriorityException extends NeoException {
        public String priority;

        UnknownPriorityException(String p) {
            priority = p;
        }
    }

    /**
     * Thrown by deleteLog when the appender's delete or File.delete reports failure.
     */
    public static class FileDeleteFailedException extends NeoException {
        public String fileName;

        FileDeleteFailedException(String file) {
            fileName = file;
        }
    }

    public LogService() {

    }

    /**
     * isCommandLine makes loadLoggers take the server and root levels from the
     * coldfusion.cli.log.level property instead of the stored priority. The settings file is
     * handed to the inherited setWatchFile.
     */
    public LogService(File f, String logDir, boolean isCommandLine) {
        _configFile = f;
        _logDirectoryPath = logDir;
        this.isCommandLine = isCommandLine;
        setWatchFile(_configFile);
    }

    /**
     * Same as the three-argument form with isCommandLine left false.
     */
    public LogService(File f, String logDir) {
        _configFile = f;
        _logDirectoryPath = logDir;
        setWatchFile(_configFile);
    }

    /**
     * Rewrites log4j2.properties beside the settings file so the first line containing
     * property.basepath becomes that key set to the current log directory with a trailing
     * separator. On Windows backslashes are doubled, because a properties file treats a backslash
     * as an escape: C:\logs\ is written as C:\\logs\\. If no line matches, the file is written
     * back unchanged. Any read or write failure becomes ServiceRuntimeException.
     */
    private void updatePathsOfLogs() {
        String log4j2Path = _configFile.getParent()+File.separator+"log4j2.properties";
        Path path = Paths.get(log4j2Path);
        List<String> fileContent = null;
        try {
            fileContent = new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServiceRuntimeException(e);
        }

        String logsDirectory = getLogDirectory();
        if(!logsDirectory.endsWith(File.separator)) {
            logsDirectory = logsDirectory + File.separator;
        }

        String basePathKey = "property.basepath";
        String basePathNewValue = basePathKey + " = " + logsDirectory;
        if(SystemInfo.isWindows()) {
            basePathNewValue = basePathNewValue.replace("\\", "\\\\");
        }
        for(int i=0; i< fileContent.size();i++) {
            // Matched with contains, so the first line holding the key text anywhere is the one
            // replaced, and the loop stops there.
            if(fileContent.get(i).contains(basePathKey)) {
                //No need to call put again fileContent is an ArrayList, simply setting the value here.
                fileContent.set(i, basePathNewValue);
                break;
            }
        }

        try {
            Files.write(path, fileContent, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    /**
     * Order matters. Reconfiguring first means appenders added later belong to the final
     * configuration rather than one a reconfigure would replace. The directory must exist before
     * appenders resolve files in it. The disabled list can only be applied once the built-in
     * loggers are registered. Any exception is logged to the server log if that logger exists,
     * then rethrown as ServiceException.
     */
    public void start() throws ServiceException {
        super.start();

        try {
            if (_logConfig != null) {
                Configurator.reconfigure(_logConfig.toURI());
            }

            createLogsDir();
            loadLoggers();
            stopDisabledLogs();
            _hasStarted = true;
			/*
			 Pass Logservice ip to ConfigMap so that the underlying
			 settings hashmap can start sending modification notifications.
			*/
            _settings.setConfigMapListener(this);

            // Same context and configuration that loadLoggers just modified, so the console
            // appenders below join them.
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();

            org.apache.logging.log4j.core.Logger axisLogger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger("org.apache.axis");
            org.apache.logging.log4j.core.Logger webSocketExceptionLogger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger("coldfusion.tagext.net.websocket");

            File log4j2config = getLog4J2Config();
            // If no log4j2.properties exists beside the settings file, or
            // ServerlessUtil.isLambdaEnv() is true, the axis and websocket loggers get
            // programmatic console appenders. Otherwise the properties file's basepath is pointed
            // at the current log directory.
            if(log4j2config==null || !log4j2config.exists() || ServerlessUtil.isLambdaEnv()){

                // Non-additive so these events go only to their own console appender, not also to
                // root's appenders such as exception.log.
                axisLogger.setAdditive(false);
                // Axis is held at WARN here and the websocket logger at ERROR below.
                Configurator.setLevel(axisLogger.getName(), toLog4J2Level("WARN"));
                PatternLayout axisLayout = PatternLayout.newBuilder().withPattern("%d [%t] AXIS %-5p %c - %m%n").build();
                ConsoleAppender axisConsoleAppender = ConsoleAppender.newBuilder()
                        .setName("AxisConsoleAppender")
                        .withLayout(axisLayout)
                        .build();
                // Started before use, then registered in the configuration and attached to the
                // logger; the websocket block repeats the same three steps.
                axisConsoleAppender.start();
                config.addAppender(axisConsoleAppender);
                axisLogger.addAppender(axisConsoleAppender);

                webSocketExceptionLogger.setAdditive(false);
                Configurator.setLevel(webSocketExceptionLogger.getName(), toLog4J2Level("ERROR"));
                PatternLayout wsLayout = PatternLayout.newBuilder().withPattern("%d [%t] WebSocket %-5p %c - %m%n").build();
                ConsoleAppender wsConsoleAppender = ConsoleAppender.newBuilder()
                        .setName("WebSocketConsoleAppender")
                        .withLayout(wsLayout)
                        .build();
                wsConsoleAppender.start();
                config.addAppender(wsConsoleAppender);
                webSocketExceptionLogger.addAppender(wsConsoleAppender);
                //Reconfigure the appenders etc. for logging.
                ctx.updateLoggers();

            }else{
                updatePathsOfLogs();
            }

        } catch (Exception e) {
            // Logger.isLogger guards the case where start fails before the server logger exists.
            if (Logger.isLogger("coldfusion.server")) {
                CFLogs.SERVER_LOG.fatal(e);
            }
            throw new ServiceException(e);
        }
    }

    /**
     * Resolved beside the settings file; start checks exists() on it.
     */
    private File getLog4J2Config(){
        return new File(_configFile.getParent(), "log4j2.properties");
    }

    public void load() throws ServiceException {
	    /* there are 2 elements in the vector
		deserialized from _configFile,
		ordered from left to right as follows:

		1. ListOfDisabledForLogging
		2. ConfigMap
		*/

        try {

            //Read Log Directory from the local settings.
            //Settings will default to this directory.
            Vector vector = (Vector) deserialize(_configFile);

            // Unchecked casts; the element order must match what both store variants write.
            disabledForLogging = (List<String>) vector.elementAt(0);
            _settings = (ConfigMap) vector.elementAt(1);

            // A second read with the flag true supplies local settings; only logDirectory is taken
            // from it, so a local directory overrides the shared one.
            Vector localVector = (Vector) deserialize(_configFile, true);
            ConfigMap localSettings = (ConfigMap) localVector.elementAt(1);

            String logDir = (String) localSettings.get("logDirectory");
            // At this point getLogDirectory reads the _settings just assigned, so it returns the
            // shared directory (resolved if it contains #) or _logDirectoryPath.
            if (logDir == null)
                logDir = getLogDirectory();
            _settings.put("logDirectory", logDir);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    public void store() throws ServiceException {
        store(true);
    }

    /**
     * Passes the changed key and old and new values through to serialize, with broadcast on.
     */
    public void store(Object key, Object value, Object oldValue)
            throws ServiceException {
        store(key, value, oldValue, true);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast)
            throws ServiceException {
        // Both store variants write the same two-element Vector, disabled list first and settings
        // second, which is the order load reads back.
        Vector vector = new Vector();
        vector.addElement(disabledForLogging);
        vector.addElement(_settings);
        serialize(vector, _configFile, broadcast, key, value, oldValue);
    }

    /**
     * setLogDirectory calls this with broadcast false; every other setter goes through store()
     * with true.
     */
    public void store(boolean broadcast)
            throws ServiceException {
        Vector vector = new Vector();
        vector.addElement(disabledForLogging);
        vector.addElement(_settings);
        serialize(vector, _configFile, broadcast);
    }

    /**
     * Merges into any existing settings instead of replacing them, and creates the map if load has
     * not run. Nothing is persisted here.
     */
    public void setSettings(Map settings) {
        if (_settings == null) {
            _settings = new ConfigMap();
        }
        _settings.putAll(settings);
    }

    public Map getSettings() {
        return _settings;
    }

    List<String> getDisabledForLogging() {
        return disabledForLogging;
    }

    void setDisabledForLogging(List<String> disabledForLogging) {
        this.disabledForLogging = disabledForLogging;
    }

    /**
     * A stored value containing # is resolved against the parent of _logDirectoryPath; other
     * non-empty values are returned as stored. Null or empty falls back to _logDirectoryPath. A
     * null _settings throws NullPointerException, so load or setSettings must run first.
     */
    public String getLogDirectory() {
        String logDirectory = (String) _settings.get("logDirectory");

        if (logDirectory != null && !logDirectory.isEmpty()) {
            if (logDirectory.contains("#")) {
                logDirectory = Utils.getResolvedPath(logDirectory, new File(_logDirectoryPath).getParent());
            }
        } else {
            logDirectory = _logDirectoryPath;
        }

        return logDirectory;

    }

    /**
     * Resolves the path against the parent of the current fallback directory and makes the result
     * both the fallback and the stored value. It then creates the directory, throwing
     * InvalidLogDirectoryException if that fails, and persists without broadcast. Existing
     * appenders are not rebuilt, so they keep writing to their old files.
     */
    public void setLogDirectory(String path) {
        String logDirectoryPath = Utils.getResolvedPath(path, new File(_logDirectoryPath).getParent());
        _logDirectoryPath = logDirectoryPath;
        _settings.put("logDirectory", logDirectoryPath);
        createLogsDir();
        try {
            store(false);
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    /**
     * Only a stored value whose string form equals true, ignoring case, gives true. A missing key
     * throws NullPointerException.
     */
    public boolean isConsoleVisible() {
        return new Boolean(_settings.get("consoleVisible").toString()).booleanValue();

    }

    public void setXMLConfiguration(URL config) {
        _logConfig = config;
    }

    public boolean isOsLoggingEnabled() {
        // Parsed the same way as isConsoleVisible.
        return new Boolean(_settings.get("enableOSLogging").toString()).booleanValue();
    }

    public void setOsLoggingEnabled(boolean b) {
        _settings.put("enableOSLogging", b ? Boolean.TRUE : Boolean.FALSE);
        try {
            store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    public int getMaxFileSize() {
        // The stored size is in bytes and may be saved as a decimal string, so it is parsed as a
        // Double. Division in long gives KB, for example 10000000 gives 10000. A missing key
        // throws NullPointerException.
        return (int) (new Double(_settings.get("maxFileSize").toString()).longValue() / 1000);
    }

    /**
     * Stored in bytes, as kbyteCount * 1000 in long arithmetic.
     */
    public void setMaxFileSize(int kbyteCount) {
        long maxFileSize = kbyteCount * 1000L;
        _settings.put("maxFileSize", new Long(maxFileSize));

        try {
            store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    /**
     * Parsed through Float so a stored 10 or 10.0 both give 10; any fraction is truncated. A
     * missing key throws NullPointerException.
     */
    public int getMaxFileBackup() {
        return new Float(_settings.get("maxFileBackup").toString()).intValue();
    }

    public void setMaxFileBackup(int count) {
        _settings.put("maxFileBackup", new Integer(count));
        try {
            store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    public String getPriority() {
        return (String) _settings.get("priority");
    }

    public void setPriority(String priority) {

        // The result is discarded; the call only validates, so an unknown name throws
        // UnknownPriorityException before anything is stored. Logger levels change only when
        // loadLoggers runs again.
        toLog4JLevel(priority);
        _settings.put("priority", priority);
        try {
            store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    public String getPattern() {
        //in a Lambda environment logs go to the console, so the console pattern is used
        if (ServerlessUtil.isLambdaEnv()) {
            return getConsolePattern();
        } else {
            return (String) _settings.get("pattern");
        }
    }

    /**
     * A read can write: the first call with no console pattern stores a default and persists it
     * with broadcast.
     */
    public String getConsolePattern() {
        String consolePattern = (String) _settings.get("consolePattern");
        if (consolePattern == null) {
            consolePattern = "%d{MMM d, yyyy HH:mm:ss} %p [%t] - %m%n";
            _settings.put("consolePattern", consolePattern);
            try {
                store();
            } catch (ServiceException ex) {
                throw new ServiceRuntimeException(ex);
            }
        }
        return consolePattern;
    }

    /**
     * Only appenders built afterwards use the new pattern, because layouts read getPattern when
     * they are built.
     */
    public void setPattern(String p) {
        _settings.put("pattern", p);
        try {
            store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    /**
     * Uses double-checked lookup by lowercased name. The map is replaced with a copy rather than
     * mutated, so unsynchronized readers see either the old map or the complete new one. If the
     * appender fails, the logger is still returned but not cached, so the next call retries. A
     * log in the persisted disabled list, by its name with or without ".log", starts switched off.
     */
    public Logger getUserLog(String fileName) {
        Logger l = _userLogs.get(fileName.toLowerCase());

        if (l == null) {
            synchronized (this) {
                l = _userLogs.get(fileName.toLowerCase());

                if (l == null) {
                    // The cache key is lowercased but the logger and file names keep the caller's
                    // spelling. The first caller's case therefore fixes them, and later calls that
                    // differ only in case get the cached logger.
                    l = getLogger("coldfusion.user." + fileName);
                    String name = fileName.toLowerCase();
                    // Checks both forms, because disableLogging stores whatever name it was given,
                    // with or without .log.
                    l.setLoggingEnabled(!disabledForLogging.contains(name + ".log") && !disabledForLogging.contains(name));
                    try {
                        // The appender takes the logger's name and writes fileName.log in the log
                        // directory; resolveLogFile throws for names that escape it, which lands
                        // in the catch below.
                        createFileAppender2(l.getWrappedLogger2(), fileName + ".log");

                        Map<String, Logger> logs = new HashMap<String, Logger>(_userLogs);
                        logs.put(fileName.toLowerCase(), l);
                        _userLogs = logs;
                    } catch (Throwable th) {
                        CFLogs.SERVER_LOG.error(th);
                    }
                }
            }
        }

        return l;
    }

    /**
     * Works like getUserLog but under coldfusion.car., with append false and no disabled-list
     * check. Any call that finds the logger already cached forces a rollover first. Each later
     * request therefore starts a fresh file and pushes the earlier content into a numbered backup.
     */
    public Logger getArchiveLog(String fileName) {
        Logger l = _archiveLogs.get(fileName.toLowerCase());

        if (l == null) {
            synchronized (this) {
                l = _archiveLogs.get(fileName.toLowerCase());

                if (l == null) {
                    l = getLogger("coldfusion.car." + fileName);
                    try {
                        createFileAppender2(l.getWrappedLogger2(), fileName + ".log", false, false);

                        Map<String, Logger> logs = new HashMap<String, Logger>(_archiveLogs);
                        logs.put(fileName.toLowerCase(), l);
                        _archiveLogs = logs;
                    } catch (Throwable th) {
                        CFLogs.SERVER_LOG.error(th);
                    }
                }else{
                    rollOverForArchive(l);
                }
            }
        }else{
            rollOverForArchive(l);
        }

        return l;
    }

    /**
     * Rolls only the first RollingFileAppender attached directly to the underlying log4j2 logger.
     * A logger without one is left untouched.
     */
    private void rollOverForArchive(Logger l){
        org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) l.getWrappedLogger2();
        for (Appender appender : logger.getAppenders().values()) {
            if (appender instanceof RollingFileAppender) {
                RollingFileAppender rollingFileAppender = (RollingFileAppender) appender;
                RollingFileManager mgr = rollingFileAppender.getManager();
                mgr.rollover();
                break;
            }
        }
    }

    /**
     * Forces a rollover of every tracked file regardless of size, log4j1 appenders first and then
     * log4j2.
     */
    public void rollLogs() {
        Iterator<String> log4j1FileIterator = _fileAppenders.keySet().iterator();
        Iterator<String> log4j2FileIterator = _fileAppenders2.keySet().iterator();
        while (log4j1FileIterator.hasNext()) {
            String name = log4j1FileIterator.next();
            org.apache.log4j.RollingFileAppender rollingFileAppender = _fileAppenders.get(name);
            rollingFileAppender.rollOver();
        }
        while (log4j2FileIterator.hasNext()) {
            String name = log4j2FileIterator.next();
            RollingFileAppender rollingFileAppender = _fileAppenders2.get(name);
            RollingFileManager mgr = rollingFileAppender.getManager();
            mgr.rollover();
        }
    }

    /**
     * A path owned by a known appender is deleted through that appender. An open log4j2 log is
     * closed by removing its appender, deleted, and then given a new appender for the same logger.
     * Other files are deleted only when their canonical path lies under the canonical log
     * directory, checked as resolveLogFile does. Paths outside it are silently ignored, not reported.
     */
    public void deleteLog(String logPath) throws IOException {
        File f = new File(logPath);
        String path = Utils.getCanonicalPath(f);

        CFFileAppender appender = _fileAppenders.get(path);
        RollingFileAppender appender2 = _fileAppenders2.get(path);

        if (appender != null) {
            if (!appender.delete()) {
                throw new FileDeleteFailedException(logPath);
            }
        } else if (appender2 != null) {
            String name = appender2.getName();
            // Cast so removeAppender is available. The appender is dropped from the configuration
            // and from root's LoggerConfig before the file is removed.
            AbstractConfiguration config = (AbstractConfiguration) ((LoggerContext) LogManager.getContext(false)).getConfiguration();
            config.removeAppender(name);
            config.getRootLogger().removeAppender(name);
            _fileAppenders2.remove(path);
            boolean deleted = f.delete();
            // An appender named ROOT belongs to the root logger. A filter on the old appender
            // marks it as exception.log, so the replacement gets the same threshold. The
            // replacement is built even if the delete failed, and only the file name is passed, so
            // it is resolved again under the current log directory.
            createFileAppender2(name.equals(LoggerConfig.ROOT) ? LogManager.getRootLogger() : LogManager.getLogger(name),
                    new File(path).getName(), appender2.getFilter() != null);
            if (!deleted) {
                throw new FileDeleteFailedException(logPath);
            }
        } else {
            //only allow if logPath in log directory
            String dirPath = Utils.getCanonicalPath(new File(getLogDirectory()));
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            // && short-circuits, so delete is attempted only for paths inside the directory.
            if (path.startsWith(dirPath) && (!f.delete()))
                throw new FileDeleteFailedException(logPath);
        }
    }

    /**
     * Finds a built-in logger by full lowercased file name, else a user log with .log stripped;
     * unknown names throw InvalidLogFileException. Only that exact lowercased string is removed
     * from the disabled list, so it must match the spelling used when the log was disabled.
     * Persists with a key such as app.log-enable.
     */
    public void enableLogging(String fileName) throws ServiceException {
        fileName = fileName.toLowerCase();
        Logger l = _fileNameVsLogger.get(fileName);

        if (l == null) {
            l = _getUserlogsLogger(fileName);
        }

        if (l == null) {
            throw new InvalidLogFileException(fileName);
        }

        l.setLoggingEnabled(true);
        disabledForLogging.remove(fileName);
        store(fileName + "-enable", "true", "false");
    }

    /**
     * Strips a ".log" ending, so "my.app.log" and "my.app" both look up the user log "my.app".
     */
    private Logger _getUserlogsLogger(String fileName) {
        return _userLogs.get(fileName.toLowerCase().replaceFirst("\\.log$", ""));
    }

    /**
     * Adds the name once, so a single enable undoes any number of disables.
     */
    public void disableLogging(String fileName) throws ServiceException {
        fileName = fileName.toLowerCase();
        Logger l = _fileNameVsLogger.get(fileName);
        if (l == null) {
            l = _getUserlogsLogger(fileName);
        }

        if (l == null) {
            throw new InvalidLogFileException(fileName);
        }

        // Takes effect on the live logger at once; the list entry makes it persist across restarts
        // through stopDisabledLogs and getUserLog.
        l.setLoggingEnabled(false);
        if (!disabledForLogging.contains(fileName))
            disabledForLogging.add(fileName);

        store(fileName + "-disable", "true", "false");
    }

    /**
     * Uses the same lookup as enableLogging. Names matching no logger report true rather than
     * throwing.
     */
    public boolean isLoggingEnable(String fileName) {
        Logger l = _fileNameVsLogger.get(fileName.toLowerCase());
        if (l == null) {
            l = _getUserlogsLogger(fileName);
        }

        if (l == null) {
            return true;
        }

        return l.isLoggingEnabled();

    }

    /**
     * Case-insensitive membership test against the fixed set built in the static block.
     */
    public static boolean isSystemLog(String fileName) {
        return systemLogs.contains(fileName.toLowerCase());
    }

    /**
     * Prefers the log4j2 appender for the canonical path, then the log4j1 one. If neither exists,
     * the file name minus .log is treated as a user log: for example, /logs/report.log calls
     * getUserLog("report"), which attaches an appender, and the maps are checked again. If there
     * is still no match, for instance because the path lies outside the log directory,
     * IllegalStateException is thrown.
     */
    public void rollLog(String logPath) {
        File f = new File(logPath);
        String path = Utils.getCanonicalPath(f);
        CFFileAppender cfFileAppender = _fileAppenders.get(path);
        RollingFileAppender rollingFileAppender = _fileAppenders2.get(path);
        if(rollingFileAppender != null){
            RollingFileManager mgr = rollingFileAppender.getManager();
            mgr.rollover();
        }
        else if (cfFileAppender != null)
            cfFileAppender.rollOver();
        else {
            String logName = f.getName();

            if (logName.endsWith(".log"))
                logName = logName.substring(0, logName.length() - 4);
            getUserLog(logName);
            cfFileAppender = _fileAppenders.get(path);
            rollingFileAppender = _fileAppenders2.get(path);

            if (rollingFileAppender != null)
                rollingFileAppender.getManager().rollover();
            else if (cfFileAppender == null)
                throw new IllegalStateException("unable to roll log: " + path);
            else
                cfFileAppender.rollOver();
        }
    }

    /**
     * The mkdirs result is ignored; the isDirectory check catches both a failed creation and an
     * existing plain file.
     */
    private void createLogsDir() {
        String logsDir = getLogDirectory();
        File f = new File(logsDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        if (!f.isDirectory())
            throw new InvalidLogDirectoryException(logsDir);
    }

    /**
     * Defaults to Error when the property is absent. The match is case-sensitive, so info or DEBUG
     * also fall back to Error.
     */
    private String getCliArgLogLevel() {
        String cliLogLevel = System.getProperty(COLDFUSION_CLI_LOG_LEVEL, PRIORITY_ERROR);
        if (!(cliLogLevel.equals(PRIORITY_FATAL)
                || cliLogLevel.equals(PRIORITY_ERROR)
                || cliLogLevel.equals(PRIORITY_INFO)
                || cliLogLevel.equals(PRIORITY_INFO2)
                || cliLogLevel.equals(PRIORITY_WARN)
                || cliLogLevel.equals(PRIORITY_WARN2)
                || cliLogLevel.equals(PRIORITY_DEBUG)
        )) {
            cliLogLevel = PRIORITY_ERROR;
        }
        return cliLogLevel;
    }

    /**
     * Each built-in logger gets a file appender and is recorded by file name for enable and
     * disable. The root logger gets exception.log with a threshold that passes only ERROR and
     * above. Then the first console appender is swapped for one using the console pattern. Finally
     * the root level is set and copied to every LoggerConfig.
     */
    private void loadLoggers() {
        org.apache.logging.log4j.Logger rootLog4jLogger = LogManager.getRootLogger();

        createFileAppender2(CFLogs.APPLICATION_LOG.getWrappedLogger2(), "application.log");
        _fileNameVsLogger.put("application.log", CFLogs.APPLICATION_LOG);

        createFileAppender2(CFLogs.CAR_LOG.getWrappedLogger2(), "car.log");
        _fileNameVsLogger.put("car.log", CFLogs.CAR_LOG);

        createFileAppender2(CFLogs.CUSTOMTAG_LOG.getWrappedLogger2(), "customtag.log");
        _fileNameVsLogger.put("customtag.log", CFLogs.CUSTOMTAG_LOG);

        createFileAppender2(CFLogs.MAIL_LOG.getWrappedLogger2(), "mail.log");
        _fileNameVsLogger.put("mail.log", CFLogs.MAIL_LOG);

        createFileAppender2(CFLogs.MAILSENT_LOG.getWrappedLogger2(), "mailsent.log");
        _fileNameVsLogger.put("mailsent.log", CFLogs.MAILSENT_LOG);

        createFileAppender2(CFLogs.RDS_LOG.getWrappedLogger2(), "rds.log");
        _fileNameVsLogger.put("rds.log", CFLogs.RDS_LOG);

        createFileAppender2(CFLogs.REMOTE_LOG.getWrappedLogger2(), "remote.log");
        _fileNameVsLogger.put("remote.log", CFLogs.REMOTE_LOG);

        createFileAppender2(CFLogs.SCHEDULER_LOG.getWrappedLogger2(), "scheduler.log");
        _fileNameVsLogger.put("scheduler.log", CFLogs.SCHEDULER_LOG);


        //create server log file but set log level of server log to cli level when run from the command line

        createFileAppender2(CFLogs.SERVER_LOG.getWrappedLogger2(), "server.log");
        // In command-line mode the server log takes the CLI level. Root gets the same level below,
        // so the later copy of root's level onto every LoggerConfig keeps them equal.
        if(isCommandLine){
            Configurator.setLevel(CFLogs.SERVER_LOG.getWrappedLogger2().getName(), toLog4J2Level(getCliArgLogLevel()));
        }
        _fileNameVsLogger.put("server.log", CFLogs.SERVER_LOG);

        createFileAppender2(CFLogs.WEBSERVER_LOG.getWrappedLogger2(), "webserver.log");
        _fileNameVsLogger.put("webserver.log", CFLogs.WEBSERVER_LOG);

        createFileAppender2(CFLogs.FLASH_LOG.getWrappedLogger2(), "flash.log");
        _fileNameVsLogger.put("flash.log", CFLogs.FLASH_LOG);

        createFileAppender2(CFLogs.EVENT_LOG.getWrappedLogger2(), "eventgateway.log");
        _fileNameVsLogger.put("eventgateway.log", CFLogs.EVENT_LOG);

        createFileAppender2(CFLogs.MONITOR_LOG.getWrappedLogger2(), "monitor.log");
        _fileNameVsLogger.put("monitor.log", CFLogs.MONITOR_LOG);

        createFileAppender2(CFLogs.PRINT_LOG.getWrappedLogger2(), "print.log");
        _fileNameVsLogger.put("print.log", CFLogs.PRINT_LOG);

        createFileAppender2(CFLogs.DOTNET_LOG.getWrappedLogger2(), "dotnet.log");
        _fileNameVsLogger.put("dotnet.log", CFLogs.DOTNET_LOG);

        createFileAppender2(CFLogs.REPORT_LOG.getWrappedLogger2(), "reporting.log");
        _fileNameVsLogger.put("reporting.log", CFLogs.REPORT_LOG);

        createFileAppender2(CFLogs.PORTLET_LOG.getWrappedLogger2(), "cfportlet.log");
        _fileNameVsLogger.put("cfportlet.log", CFLogs.PORTLET_LOG);

        createFileAppender2(CFLogs.DERBY_LOG.getWrappedLogger2(), "derby.log");
        _fileNameVsLogger.put("derby.log", CFLogs.DERBY_LOG);

        createFileAppender2(CFLogs.HTTP_LOG.getWrappedLogger2(), "http.log");
        _fileNameVsLogger.put("http.log", CFLogs.HTTP_LOG);

        createFileAppender2(CFLogs.WEBSERVICE_LOG.getWrappedLogger2(), "webservice.log");
        _fileNameVsLogger.put("webservice.log", CFLogs.WEBSERVICE_LOG);

        createFileAppender2(CFLogs.FTP_LOG.getWrappedLogger2(), "ftp.log");
        _fileNameVsLogger.put("ftp.log", CFLogs.FTP_LOG);

        createFileAppender2(CFLogs.FEED_LOG.getWrappedLogger2(), "feed.log");
        _fileNameVsLogger.put("feed.log", CFLogs.FEED_LOG);

        createFileAppender2(CFLogs.ESAPI_LOG.getWrappedLogger2(), "esapi.log");
        _fileNameVsLogger.put("esapi.log", CFLogs.ESAPI_LOG);

        createFileAppender2(CFLogs.RESTSERVICE_LOG.getWrappedLogger2(), "restservice.log");
        _fileNameVsLogger.put("restservice.log", CFLogs.RESTSERVICE_LOG);

        createFileAppender2(CFLogs.AUDIT_LOG.getWrappedLogger2(), "audit.log");
        _fileNameVsLogger.put("audit.log", CFLogs.AUDIT_LOG);

        createFileAppender2(CFLogs.WEBSOCKET_LOG.getWrappedLogger2(), "websocket.log");
        _fileNameVsLogger.put("websocket.log", CFLogs.WEBSOCKET_LOG);

        createFileAppender2(CFLogs.WEBSOCKETPROXY_LOG.getWrappedLogger2(), "websocketproxy.log");
        _fileNameVsLogger.put("websocketproxy.log", CFLogs.WEBSOCKETPROXY_LOG);

        createFileAppender2(CFLogs.SECURITY_LOG.getWrappedLogger2(), "security.log");
        _fileNameVsLogger.put("security.log", CFLogs.SECURITY_LOG);

        createFileAppender2(CFLogs.METRICS_LOG.getWrappedLogger2(), "metrics.log");
        _fileNameVsLogger.put("metrics.log", CFLogs.METRICS_LOG);

        createFileAppender2(CFLogs.PDFA2_ARCHIVE_LOG.getWrappedLogger2(), "pdfarchive.log");
        _fileNameVsLogger.put("pdfarchive.log", CFLogs.PDFA2_ARCHIVE_LOG);

        createFileAppender2(CFLogs.USAGEDATA_LOG.getWrappedLogger2(), "usagedata.log");
        _fileNameVsLogger.put("usagedata.log", CFLogs.USAGEDATA_LOG);

        createFileAppender2(CFLogs.LICENSINGDATA_LOG.getWrappedLogger2(), "license.log");
        _fileNameVsLogger.put("license.log", CFLogs.LICENSINGDATA_LOG);

        createFileAppender2(CFLogs.AWSS3_LOG.getWrappedLogger2(), "awss3.log");
        _fileNameVsLogger.put("awss3.log", CFLogs.AWSS3_LOG);

        createFileAppender2(CFLogs.WDDX_LOG.getWrappedLogger2(), "wddx.log");
        _fileNameVsLogger.put("wddx.log", CFLogs.WDDX_LOG);

        // logExceptions true gives this appender no header, an ERROR threshold filter and a full
        // stack trace on each event.
        createFileAppender2(rootLog4jLogger,
                "exception.log", true);

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        LoggerConfig rootLoggerConfig = config.getRootLogger();
        ConsoleAppender consoleAppender = null;
        // Only the first ConsoleAppender in the configuration is replaced. The replacement reuses
        // its name, so lookups by name still resolve.
        for (Appender appender : config.getAppenders().values()) {
            if (appender instanceof ConsoleAppender) {
                consoleAppender = (ConsoleAppender) appender;
                break;
            }
        }
        if(consoleAppender != null){
            PatternLayout layout = PatternLayout.newBuilder().withPattern(getLog4j2Pattern(getConsolePattern(), true)).build();

            ConsoleAppender newAppender = ConsoleAppender.newBuilder()
                    .setName(consoleAppender.getName())
                    .withLayout(layout)
                    .build();
            newAppender.start();

            config.addAppender(newAppender);
            // The old appender is detached from root before the new one is added, so root does not
            // write each event to the console twice.
            rootLoggerConfig.removeAppender(consoleAppender.getName());
            rootLoggerConfig.addAppender(newAppender, null, null);
        }

        if(isCommandLine){
            // An unknown or null stored priority makes toLog4J2Level throw, which start turns into
            // ServiceException.
            Configurator.setRootLevel(toLog4J2Level(getCliArgLogLevel()));
        }
        else{
            Configurator.setRootLevel(toLog4J2Level(getPriority()));
        }

        // Every LoggerConfig, including ones Configurator.setLevel created earlier, is forced to
        // root's level, so per-logger levels from a properties file do not survive this step.
        for (final LoggerConfig loggerConfig : config.getLoggers().values()) {
            loggerConfig.setLevel(rootLoggerConfig.getLevel());
        }

        // Pushes the changed configuration out to the live loggers.
        context.updateLoggers();
    }

    /**
     * Reapplies the persisted disabled list to built-in loggers. User logs get it when getUserLog
     * makes them, and unknown names are skipped.
     */
    private void stopDisabledLogs() {
        for (String s : disabledForLogging) {
            Logger l = _fileNameVsLogger.get(s.toLowerCase());
            if (l != null)
                l.setLoggingEnabled(false);
        }
    }

    private CFFileAppender createFileAppender(org.apache.log4j.Logger logger,
                                              String fileName) {
        return createFileAppender(logger, fileName, false);
    }

    private CFFileAppender createFileAppender(org.apache.log4j.Logger logger,
                                              String fileName, boolean logExceptions) {
        return createFileAppender(logger, fileName, logExceptions, true);
    }

    /**
     * The log4j1 builder. It resolves and sizes files the same way as createFileAppender2 and
     * records them in _fileAppenders. With logExceptions, the layout prints throwables with an
     * empty header and the appender's logThrowablesOnly switch is on.
     */
    private CFFileAppender createFileAppender(org.apache.log4j.Logger logger,
                                              String fileName, boolean logExceptions, boolean append) {
        File f = resolveLogFile(fileName);
        fileName = Utils.getCanonicalPath(f);
        CFFileAppender appender = new CFFileAppender(fileName, append);
        appender.setPrimaryLogger(logger);
        CFPatternLayout layout = new CFPatternLayout(getPattern());
        if (logExceptions) {
            layout.enableThrowables(true);
            layout.setHeader("");
            appender.logThrowablesOnly(true);
        }

        appender.setLayout(layout);

        int kb = getMaxFileSize();
        // Size is given in KB; a stored 10000000 bytes becomes "10000KB".
        appender.setMaxFileSize(Integer.toString(kb) + "KB");

        appender.setMaxBackupIndex(getMaxFileBackup());

        // When ServerlessUtil.isLambdaEnv() is true the appender is built and tracked but not
        // attached, so nothing reaches the file.
        if(!ServerlessUtil.isLambdaEnv()){
            logger.addAppender(appender);
        }
        _fileAppenders.put(fileName, appender);
        return appender;
    }

    /**
     * Defaults are logExceptions false and append true.
     */
    private RollingFileAppender createFileAppender2(org.apache.logging.log4j.Logger logger, String fileName) {
        return createFileAppender2(logger, fileName, false);
    }

    private RollingFileAppender createFileAppender2(org.apache.logging.log4j.Logger logger,
                                                    String fileName, boolean logExceptions) {
        return createFileAppender2(logger, fileName, logExceptions, true);
    }

    private RollingFileAppender createFileAppender2(org.apache.logging.log4j.Logger logger,
                                                    String fileName, boolean logExceptions, boolean append) {
        // The canonical path from resolveLogFile is both the file written and the key in
        // _fileAppenders2.
        File f = resolveLogFile(fileName);
        fileName = Utils.getCanonicalPath(f);
        // log4j2's root logger is named "", and an appender needs a name.
        String loggerName = logger.getName().isEmpty() ? LoggerConfig.ROOT : logger.getName();

        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        RollingFileAppender appender = getLog4j2RollingFileAppender(fileName, logExceptions, append, loggerName, config);
        // Started before it is registered, so it can write as soon as a logger references it.
        appender.start();

        config.addAppender(appender);
        if(!ServerlessUtil.isLambdaEnv()){
            ((org.apache.logging.log4j.core.Logger) logger).addAppender(config.getAppender(loggerName));
        }

        ctx.updateLoggers();
        _fileAppenders2.put(fileName, appender);
        return appender;
    }

    /**
     * Joins fileName to the log directory and throws InvalidLogFileException unless the canonical
     * result lies below the canonical directory, so ../x.log is rejected. The trailing separator
     * stops /logs2/a.log from passing as inside /logs.
     */
    private File resolveLogFile(String fileName) {
        File logDir = new File(getLogDirectory());
        File f = new File(logDir, fileName);
        String dirPath = Utils.getCanonicalPath(logDir);
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        if (!Utils.getCanonicalPath(f).startsWith(dirPath)) {
            throw new InvalidLogFileException(fileName);
        }
        return f;
    }

    private RollingFileAppender getLog4j2RollingFileAppender(String fileName, boolean logExceptions, boolean append, String loggerName, Configuration config) {
        PatternLayout layout = getLog4j2PatternLayout(logExceptions, config);
        DefaultRolloverStrategy strategy = getLog4j2DefaultRolloverStrategy(config);
        String fName = null;
        if(fileName != null){
            // Drops the last four characters, taken to be .log. So /logs/mail.log rolls to
            // /logs/mail.1.log, /logs/mail.2.log and so on.
            fName = fileName.substring(0, fileName.length() - 4);
        }
        int kb = getMaxFileSize();
        // Rolls once the file passes getMaxFileSize KB. createOnDemand defers creating the file
        // until the first event, and append false truncates an existing file when it is opened.
        RollingFileAppender.Builder appenderBuilder = RollingFileAppender.newBuilder()
                .setConfiguration(config)
                .setName(loggerName)
                .setLayout(layout)
                .withFileName(fileName)
                .withFilePattern(fName + ".%i.log")
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(Integer.toString(kb) + "KB"))
                .withStrategy(strategy)
                .withCreateOnDemand(true)
                .withAppend(append);
        if(logExceptions){
            //log only Errors and Exception for exceptions.log
            ThresholdFilter thresholdFilter = ThresholdFilter.createFilter(toLog4J2Level("error"), Filter.Result.ACCEPT, Filter.Result.DENY);
            appenderBuilder.setFilter(thresholdFilter);
        }
        return appenderBuilder.build();
    }

    /**
     * Index min means that on each rollover the backups shift up by one, leaving .1 as the newest.
     * At most getMaxFileBackup backups are kept, and compression level 0 is passed.
     */
    private DefaultRolloverStrategy getLog4j2DefaultRolloverStrategy(Configuration config) {
        return DefaultRolloverStrategy.newBuilder()
                .withMax(String.valueOf(getMaxFileBackup()))
                .withMin("1")
                .withFileIndex("min")
                .withConfig(config)
                .withCompressionLevelStr("0")
                .build();
    }

    private PatternLayout getLog4j2PatternLayout(boolean logExceptions, Configuration config) {
        // Ordinary logs get this CSV header line naming the six columns of the default pattern.
        // exception.log gets an empty header and always writes exceptions.
        String header = "\"Severity\",\"ThreadID\",\"Date\",\"Time\",\"Application\",\"Message\"" + System.getProperty("line.separator");
        PatternLayout.Builder patternLayoutBuilder = PatternLayout.newBuilder().withConfiguration(config)
                .withPattern(getLog4j2Pattern(getPattern(), logExceptions))
                .withAlwaysWriteExceptions(logExceptions);
        if(logExceptions){
            patternLayoutBuilder.withHeader("");
        }
        else{
            patternLayoutBuilder.withHeader(header);
        }
        return patternLayoutBuilder.build();
    }

    /**
     * Translates a stored log4j1-style pattern and leaves null unchanged. Worked through:
     * "%p","%t",... becomes "%p{WARN=Warning, ...}","%t",..., so a WARN event prints Warning. %x
     * becomes %z, and with logExceptions %ex{full} is appended once. replace acts on every
     * occurrence, and the map is added only when the pattern does not already contain it.
     */
    private String getLog4j2Pattern(String pattern, boolean logExceptions) {
        if(pattern != null){
            if(pattern.contains(LOGLEVEL_PRIORITY_CHAR_1) && !pattern.contains(LOGLEVEL_NAME_MAP)){
                pattern = pattern.replace(LOGLEVEL_PRIORITY_CHAR_1, LOGLEVEL_PRIORITY_CHAR_1+LOGLEVEL_NAME_MAP);
            }
            if(pattern.contains(LOGLEVEL_PRIORITY_CHAR_2) && !pattern.contains(LOGLEVEL_NAME_MAP)){
                pattern = pattern.replace(LOGLEVEL_PRIORITY_CHAR_2, LOGLEVEL_PRIORITY_CHAR_2+LOGLEVEL_NAME_MAP);
            }
            if(pattern.contains(LOGLEVEL_DETAILED_MESSAGE_OLD_CHAR)){
                pattern = pattern.replace(LOGLEVEL_DETAILED_MESSAGE_OLD_CHAR, LOGLEVEL_DETAILED_MESSAGE_NEW_CHAR);
            }
            if(logExceptions && !pattern.contains(LOGLEVEL_FULL_EXCEPTION)){
              pattern += LOGLEVEL_FULL_EXCEPTION;
            }
        }
        return pattern;
    }

    /**
     * Lowercases before the lookup, so WARNING and warn both give WARN, while Trace throws
     * UnknownPriorityException. A null name throws NullPointerException.
     */
    static Level toLog4JLevel(String level) {
        String levelString=level.toLowerCase();
        Level l = levelTable.get(levelString);

        if (l == null)
            throw new UnknownPriorityException(level);

        return l;
    }

    /**
     * Same lookup against the log4j2 table, with the same exceptions; used for root, server, CLI
     * and threshold levels.
     */
    static org.apache.logging.log4j.Level toLog4J2Level(String level) {
        String levelString = level.toLowerCase();
        org.apache.logging.log4j.Level l = level2Table.get(levelString);
        if (l == null) {
            throw new UnknownPriorityException(level);
        }
        return l;
    }

    /**
     * getUserLog and getArchiveLog take the wrapper from here and attach the appender to its
     * log4j2 logger.
     */
    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
