package coldfusion.server;

import java.util.HashMap;
import java.util.Map;

import coldfusion.log.LogService;

/**
 * A service's settings. Once a listener is set, each change is handed to it, and it stores the
 * settings file.
 */
public class ConfigMap extends HashMap<Object, Object> {

    private transient LogService listener;

    public void setConfigMapListener(LogService listener) {
        this.listener = listener;
    }

    @Override
    public Object put(Object key, Object value) {
        // The entry is in the map before store runs; when store throws, it stays in memory even
        // though the file may lack it.
        Object oldValue = super.put(key, value);
        if (listener != null) {
            try {
                listener.store(key, value, oldValue);
            } catch (ServiceException ex) {
                throw new ServiceRuntimeException(ex);
            }
        }
        return oldValue;
    }

    @Override
    public void putAll(Map<?, ?> m) {
        // HashMap's own putAll doesn't go through put, so each entry is routed through put to
        // reach the listener.
        m.forEach(this::put);
    }
}
