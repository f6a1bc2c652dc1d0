package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The base of the server's services: it keeps a service's settings file, written with XMLEncoder
 * and read back with XMLDecoder.
 *
 * Stand-in: a broadcast would send each stored change to the other servers of a cluster. There is
 * no cluster here, so a broadcast reaches no one, and this machine holds the only copy of the
 * file, which is also what a local read returns.
 */
public abstract class ServiceBase {

    protected File watchFile;

    public void start() throws ServiceException {
    }

    /**
     * The settings file this service reads and writes.
     */
    public void setWatchFile(File f) {
        watchFile = f;
    }

    public Object deserialize(File f) throws ServiceException {
        return deserialize(f, false);
    }

    public Object deserialize(File f, boolean local) throws ServiceException {
        // The listener rethrows every problem the decoder reports; otherwise XMLDecoder only
        // reports it and goes on. Unreadable input, as in the tests' "not a settings file", ends
        // as ServiceException.
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)),
                null, e -> { throw new ServiceRuntimeException(e); })) {
            return decoder.readObject();
        } catch (IOException | RuntimeException e) {
            throw new ServiceException(e);
        }
    }

    public void serialize(Object o, File f, boolean broadcast) throws ServiceException {
        // FileOutputStream empties the file at once, so a failed write leaves an empty or partial
        // settings file.
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)))) {
            encoder.setExceptionListener(e -> { throw new ServiceRuntimeException(e); });
            encoder.writeObject(o);
        } catch (IOException | RuntimeException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The key, value and old value name the change for the cluster's other servers.
     */
    public void serialize(Object o, File f, boolean broadcast, Object key, Object value, Object oldValue)
            throws ServiceException {
        serialize(o, f, broadcast);
    }
}
