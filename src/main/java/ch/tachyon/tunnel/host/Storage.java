package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * A class to access instances of <code>IStorage</code>.
 **/
public class Storage {

    private static IStorage getStorage() {
        // Fetched from the shared engine on every call; this class keeps no reference to the
        // storage.
        return EngineResolver.getEngine().getStorage();
    }

    /**
     * Writes the values of the <code>parameters</code> to the <code>output</code> so that they can be loaded later on
     * with <code>loadParameterValues</code>.
     **/
    public static void storeParameterValues(Collection<IParameter> parameters, OutputStream output) throws IOException,
                    InvocationTargetException {
        // Delegates directly, so the storage's IOException and InvocationTargetException reach the
        // caller unchanged.
        getStorage().storeParameterValues(parameters, output);
    }

    /**
     * Loads parameter values from the <code>input</code> for the given bundle and parameters.
     **/
    public static void loadParameterValues(InputStream input, IPluginBundle pluginBundle,
                    Collection<IParameter> outputParameters) throws IOException, InvocationTargetException,
                    IllegalAccessException, InstantiationException, ClassNotFoundException {
        // Loaded values go into outputParameters, and the storage's checked exceptions pass
        // through unchanged.
        getStorage().loadParameterValues(input, pluginBundle, outputParameters);
    }

}
