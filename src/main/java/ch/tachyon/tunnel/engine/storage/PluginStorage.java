package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.plugin.IStorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage of one plug-in instance. While it is processing, its values are shared with every
 * other processing instance of the same plug-in class, such as the one-per-channel copies of a
 * single-channel plug-in.
 */
public class PluginStorage implements IStorage {

    /**
     * The values of one plug-in class and the number of its instances that use them.
     */
    private static class SharedValues {
        final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());
        int nbUsers;
    }

    /** Guarded by itself. An entry lives while at least one instance of its class is processing. */
    private static final Map<Class<?>, SharedValues> sharedByClass = new HashMap<Class<?>, SharedValues>();

    private final Class<?> pluginClass;
    /** The joined values, or null outside of processing */
    private volatile SharedValues shared;

    public PluginStorage(Class<?> pluginClass) {
        this.pluginClass = pluginClass;
    }

    /**
     * Joins the values shared by the processing instances of the plug-in class.
     */
    public void createChannelStorage() {
        synchronized (sharedByClass) {
            SharedValues values = sharedByClass.get(pluginClass);
            if (values == null) {
                values = new SharedValues();
                sharedByClass.put(pluginClass, values);
            }
            values.nbUsers++;
            shared = values;
        }
    }

    /**
     * Leaves the shared values. The last instance to leave drops them, so the next processing
     * starts empty.
     */
    public void destroyChannelStorage() {
        synchronized (sharedByClass) {
            SharedValues values = shared;
            shared = null;
            if (--values.nbUsers == 0) {
                sharedByClass.remove(pluginClass);
                values.values.clear();
            }
        }
    }

    /**
     * @return The value, or null if there is none or the instance is not processing
     */
    public Object get(String key) {
        SharedValues values = shared;
        return (values == null) ? null : values.values.get(key);
    }

    /**
     * @throws IllegalStateException if the instance is not processing
     */
    public void put(String key, Object value) {
        SharedValues values = shared;
        if (values == null) {
            throw new IllegalStateException("The storage can only be used while processing");
        }
        values.values.put(key, value);
    }
}
