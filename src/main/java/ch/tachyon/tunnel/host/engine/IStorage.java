/*
 * Writes the values of a collection of parameters to an output stream, and reads stored values
 * back into the parameters of another collection. Loading also receives a plug-in bundle.
 */
package ch.tachyon.tunnel.host.engine;

import ch.tachyon.tunnel.host.effect.IParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * Stores and loads the values of parameters.
 **/
public interface IStorage {

    void storeParameterValues(Collection<IParameter> parameters, OutputStream output) throws IOException,
                    InvocationTargetException;

    /**
     * Its throws clause includes the checked failures of finding, creating and accessing classes
     * by name, besides stream errors.
     */
    void loadParameterValues(InputStream input, IPluginBundle pluginBundle, Collection<IParameter> outputParameters)
                    throws IOException, InvocationTargetException, IllegalAccessException, InstantiationException,
                    ClassNotFoundException;

}
