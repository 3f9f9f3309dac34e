package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores parameter values as an XML map from each parameter's name to its internal value, in
 * UTF-8. The streams are left open for the caller.
 */
public class XmlStorage implements IStorage {

    private static final String ROOT_NAME = "parameters";

    @Override
    public void storeParameterValues(Collection<IParameter> parameters, OutputStream output) throws IOException,
            InvocationTargetException {

        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (IParameter parameter : parameters) {
            values.put(parameter.getName(), parameter.getInternalValue());
        }
        // saveXml flushes the writer but does not close it.
        new XmlWriter().saveXml(values, ROOT_NAME, new OutputStreamWriter(output, StandardCharsets.UTF_8));
    }

    /**
     * Values are read with the bundle's class loader, so that types of the bundle's plug-ins, such
     * as enums, resolve. Without a bundle (static plug-ins) the context class loader is used.
     * Parameters that have no stored value, or a stored null, keep theirs.
     */
    @Override
    public void loadParameterValues(InputStream input, IPluginBundle pluginBundle,
            Collection<IParameter> outputParameters) throws IOException, InvocationTargetException,
            IllegalAccessException, InstantiationException, ClassNotFoundException {

        ClassLoader classLoader = (pluginBundle == null) ? Thread.currentThread().getContextClassLoader()
                : pluginBundle.getClassLoader();
        // The XML parser closes its input when done, so it gets a view that cannot close the
        // caller's stream.
        InputStream unclosable = new FilterInputStream(input) {
            @Override
            public void close() {
            }
        };
        Map<?, ?> values = (Map<?, ?>) new XmlReader(classLoader).loadXml(
                new InputStreamReader(unclosable, StandardCharsets.UTF_8), ROOT_NAME);
        for (IParameter parameter : outputParameters) {
            if (values.get(parameter.getName()) != null) {
                parameter.setInternalValue(values.get(parameter.getName()));
            }
        }
    }
}
