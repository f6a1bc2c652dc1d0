package coldfusion.runtime;

/**
 * The base of the runtime's own unchecked exceptions. Subclasses carry their details in public
 * fields; a cause is kept when one is given.
 */
public class NeoException extends RuntimeException {

    /**
     * No message and no cause: getMessage and getCause both return null.
     */
    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }
}
