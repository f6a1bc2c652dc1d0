package coldfusion.log;

import org.apache.log4j.PatternLayout;

/**
 * A log4j 1 pattern layout whose header and handling of throwables are set from outside.
 */
public class CFPatternLayout extends PatternLayout {

    private boolean throwables;
    private String header;

    public CFPatternLayout(String pattern) {
        super(pattern);
    }

    public void enableThrowables(boolean b) {
        throwables = b;
    }

    /**
     * log4j 1's WriterAppender writes an event's stack trace only when this returns true, so
     * traces print until enableThrowables(true).
     */
    @Override
    public boolean ignoresThrowable() {
        return !throwables;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    @Override
    public String getHeader() {
        return header;
    }
}
