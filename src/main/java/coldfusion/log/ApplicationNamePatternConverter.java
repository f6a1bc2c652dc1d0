package coldfusion.log;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

/**
 * %a: the name of the application that the logging thread runs, as that thread has put it in
 * log4j2's ThreadContext map; nothing when it has none.
 */
@Plugin(name = "ApplicationNamePatternConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({"a"})
public final class ApplicationNamePatternConverter extends LogEventPatternConverter {

    /**
     * The ThreadContext key of the application name.
     */
    public static final String APPLICATION_NAME_KEY = "applicationName";

    // The converter holds no per-pattern state, so newInstance can hand this one instance to every
    // layout that uses %a.
    private static final ApplicationNamePatternConverter INSTANCE = new ApplicationNamePatternConverter();

    private ApplicationNamePatternConverter() {
        super("ApplicationName", "applicationName");
    }

    // log4j2 calls this factory through the plugin; any options written after %a are ignored.
    public static ApplicationNamePatternConverter newInstance(String[] options) {
        return INSTANCE;
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        // The value comes from the context data captured with the event, not from ThreadContext at
        // format time, so a later or other-thread format still shows the logging thread's name.
        Object name = event.getContextData().getValue(APPLICATION_NAME_KEY);
        // No name leaves the column empty; in the tests' CSV lines that shows as ",,".
        if (name != null) {
            toAppendTo.append(name);
        }
    }
}
