package coldfusion.log;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

/**
 * %z, which LogService writes for log4j 1's %x: the logging thread's nested diagnostic context
 * (log4j2's ThreadContext stack), its entries joined by spaces as log4j 1 printed them, and
 * nothing at all when it is empty.
 */
@Plugin(name = "NestedDiagnosticContextPatternConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({"z"})
public final class NestedDiagnosticContextPatternConverter extends LogEventPatternConverter {

    private static final NestedDiagnosticContextPatternConverter INSTANCE = new NestedDiagnosticContextPatternConverter();

    private NestedDiagnosticContextPatternConverter() {
        super("NestedDiagnosticContext", "ndc");
    }

    public static NestedDiagnosticContextPatternConverter newInstance(String[] options) {
        return INSTANCE;
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        ThreadContext.ContextStack stack = event.getContextStack();
        // The event may carry no stack at all; an empty stack joins to "", so both cases print
        // nothing.
        if (stack != null) {
            // Entries come oldest first: pushing "outer" and then "inner" prints "outer inner".
            toAppendTo.append(String.join(" ", stack.asList()));
        }
    }
}
