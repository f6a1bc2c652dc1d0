package coldfusion.server;

/**
 * Carries a service failure out of a call that can't throw ServiceException.
 */
public class ServiceRuntimeException extends RuntimeException {

    /**
     * Thrown from ConfigMap.put and from ServiceBase's XML listeners, where ServiceBase wraps it
     * again.
     */
    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}
