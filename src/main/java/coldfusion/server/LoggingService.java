package coldfusion.server;

/**
 * The type under which the server knows its logging service.
 */
public interface LoggingService {
}
