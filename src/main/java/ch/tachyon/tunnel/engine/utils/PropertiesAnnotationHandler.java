/*
 * Answers annotation members from Properties: member m is read as a string from the key prefix.m
 * and then parsed by the base handler. A member named value may also come from the bare prefix
 * key, e.g. Foo=3 as well as Foo.value=3, with the bare key taking priority.
 */
package ch.tachyon.tunnel.engine.utils;

import java.lang.reflect.InvocationHandler;
import java.util.Properties;

public class PropertiesAnnotationHandler extends DynamicAnnotationHandler implements InvocationHandler {

    private final Properties properties;
    private final String prefix;

    public PropertiesAnnotationHandler(Class<?> annoType, Properties properties, String prefix) {
        super(annoType);
        this.properties = properties;
        this.prefix = prefix;
    }

    @Override
    protected String getValueAsString(String annoMethodName) {
        if (annoMethodName.equals("value")) {
            String result = properties.getProperty(prefix);
            if (result != null) {
                return result;
            }
        }

        return properties.getProperty(prefix + "." + annoMethodName);
    }

    @Override
    protected void handleNullValue(String methodName, Class<?> type) {
        throw new RuntimeException("Missing of null property: " + prefix + "." + methodName);
    }
}
