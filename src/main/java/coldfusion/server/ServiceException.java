package coldfusion.server;

/**
 * Raised by a service when it can't load, store or start.
 */
public class ServiceException extends Exception {

    /**
     * The cause's toString becomes this exception's message.
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
