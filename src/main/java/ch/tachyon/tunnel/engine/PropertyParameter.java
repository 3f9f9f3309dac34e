/*
 * Exposes one plugin bean property to the host as a parameter, reading and writing it through its
 * reflected getter and setter. Metadata such as name, order, unit, range, scale and transform
 * comes from annotations on the getter, or from a Properties table when the getter lacks them.
 * Numeric values pass through the property's transform: the host sees transformed values, while
 * the plugin's getter and setter work with untransformed ones. Writes are checked against the
 * range and the property type before the setter is invoked.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.engine.utils.DynamicAnnotationHandler;
import ch.tachyon.tunnel.engine.utils.PropertiesAnnotationHandler;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Wraps a property of a plugin for delivery to the host.
 */
public class PropertyParameter<P extends IPlugin> implements IParameter {

    /**
     * Target instance on which the reflected getter and setter are invoked.
     */
    private final P plugin;
    private final Method reader;
    private final Method writer;
    private final Class<?> type;
    /**
     * Fallback annotation source, keyed by propertyPrefix, a dot, the annotation's simple name and
     * optional further dotted parts.
     */
    private final Properties properties;
    private final String propertyPrefix;

    private final String javaName;
    private final String displayName;
    private final int order;

    /**
     * Name and order are resolved once here through getAnnotation, so a properties-based Name or
     * Order counts only when no real annotation is on the getter.
     */
    public PropertyParameter(P plugin, MemberInfo property, Properties properties, String propertyPrefix) {
        this.plugin = plugin;
        this.reader = property.getReader();
        this.writer = property.getWriter();
        this.type = property.getType();
        this.properties = properties;
        this.propertyPrefix = propertyPrefix;

        String propName = property.getName();
        javaName = propName;
        // An explicit Name wins; otherwise the first letter is upper-cased and passed to
        // convertName, so "gainLevel" becomes "GainLevel" before conversion.
        Name nameAnno = getAnnotation(Name.class);
        if (nameAnno != null) {
            displayName = nameAnno.value();
        } else {
            // Try to split camel case identifiers and capitalize the first word.
            displayName =
                    PluginToHostWrapper.convertName(propName.substring(0, 1).toUpperCase() + propName.substring(1));
        }

        Order orderAnno = getAnnotation(Order.class);
        if (orderAnno != null) {
            order = orderAnno.value();
        } else {
            // Parameters without an Order annotation or property all share order 0.
            order = 0;
        }
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getName() {
        return javaName;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public String getDescription() {
        // Returns null, not an empty string, when no Description is found.
        Description description = getAnnotation(Description.class);
        if (description != null) {
            return description.value();
        }
        return null;
    }

    @Override
    public String getUnit() {
        Unit unit = getAnnotation(Unit.class);
        if (unit != null) {
            return unit.value();
        }
        return null;
    }

    @Override
    public IParameterTransform getTransform() {
        // A new transform instance is created on every call, and getValue and setValue each call
        // this, so the Transform class needs an accessible no-arg constructor.
        Transform transformAnno = getAnnotation(Transform.class);
        if (transformAnno != null) {
            try {
                return transformAnno.value().newInstance();
            } catch (InstantiationException ex) {
                throw new RuntimeException("Cannot instanciate " + transformAnno.value()
                        + " specified by the @Transform annotation on parameter " + "\"" + displayName + "\""
                        + " of the plugin " + "\"" + plugin.getClass().getName() + "\"", ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException("Cannot instanciate " + transformAnno.value()
                        + " specified by the @Transform annotation on parameter " + "\"" + displayName + "\""
                        + " of the plugin " + "\"" + plugin.getClass().getName() + "\"", ex);
            }
        } else {
            // Properties without a Transform get the identity transform, so callers never have to
            // handle a null transform.
            return IdentityTransform.getInstance();
        }
    }

    @Override
    public Range getRange() {
        // Null means the parameter is unbounded, and setInternalValue then skips its range check.
        return getAnnotation(Range.class);
    }

    @Override
    public ScaleType getScaleType() {
        Scale scale = getAnnotation(Scale.class);
        if (scale != null) {
            return scale.value();
        }
        // Defaults to LINEAR when no Scale is found.
        return ScaleType.LINEAR;
    }

    @Override
    public <E extends Annotation> E getAnnotation(Class<E> annoType) {
        // Annotations on the getter are checked first; annotations on the setter are not
        // consulted.
        E result = reader.getAnnotation(annoType);
        if (result != null) {
            return result; // *must* take precedence over properties.
        }

        // With prefix "gain" and Range, a key "gain.Range" or "gain.Range.x" builds a proxy
        // annotation whose members are read from the properties, but "gain.Ranges" does not match.
        if (isAnnoPropertyPresent(annoType)) {
            return DynamicAnnotationHandler.newAnnotation(annoType, new PropertiesAnnotationHandler(annoType,
                    properties, propertyPrefix + "." + annoType.getSimpleName()));
        } else {
            return null;
        }
    }

    private boolean isAnnoPropertyPresent(Class<?> annoType) {
        String prefix = propertyPrefix + "." + annoType.getSimpleName();
        // Linear scan over every key; getAnnotation runs this for each lookup that the getter
        // lacks.
        for (Object keyObj : properties.keySet()) {
            String key = String.valueOf(keyObj);
            if (key.equals(prefix) || key.startsWith(prefix + ".")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getValue(IProcessingInfo info) {
        // Only Number values are transformed; booleans, enums and other objects reach the host
        // unchanged.
        Object value = getInternalValue();

        // Transform the exposed values.
        if (value instanceof Number) {
            value = getTransform().transform((Number) value, new ProcessingInfoBridge(info));
        }

        return value;
    }

    @Override
    public void setValue(Object value, IProcessingInfo info) {
        // Untransform the exposed values.
        if (value instanceof Number) {
            // The host's value is mapped back to the plugin's scale with the same transform
            // getValue used, so a get-then-set round trip keeps the plugin value.
            value = getTransform().untransform((Number) value, new ProcessingInfoBridge(info));
        }

        setInternalValue(value);
    }

    @Override
    public Object getInternalValue() {
        try {
            // Failures of the reflective call are logged through Debug.error and the method then
            // returns null.
            return reader.invoke(plugin);
        } catch (IllegalArgumentException ex) {
            Debug.error(ex); // should never occur
        } catch (IllegalAccessException ex) {
            Debug.error(ex); // should never occur
        } catch (InvocationTargetException ex) {
            Debug.error(ex); // should never occur
        }
        return null;
    }

    /**
     * Writes an untransformed value.
     * 
     * @param value The untransformed value
     * 
     * @throws IllegalArgumentException if value is outside of the allowed range for the parameter
     */
    @Override
    public void setInternalValue(Object value) {
        // The range is compared against the untransformed value, so Range bounds are in the
        // plugin's own units.
        Range range = getRange();
        if (range != null) {
            double doubleValue = DoubleConverter.toDouble(value, type);
            // Bounds are doubles, so the value is first converted to double according to the
            // property type.
            if (doubleValue < range.minValue() || doubleValue > range.maxValue()) {
                // Tolerates imprecisions from the double conversion of the range bounds.
                if ((float) doubleValue == (float) range.minValue()) {
                    doubleValue = range.minValue();
                } else if ((float) doubleValue == (float) range.maxValue()) {
                    doubleValue = range.maxValue();
                } else {
                    // The message shows the bounds converted back to the property type, so an int
                    // parameter reports its range as ints.
                    throw new IllegalArgumentException("Value out of range for parameter " + "\"" + getDisplayName()
                            + "\": " + value + "; " + "range: " + "[" + DoubleConverter.fromDouble(range.minValue(),
                            type) + " - " + DoubleConverter.fromDouble(range.maxValue(), type) + "]");
                }
            }
        }
        Class<?> valueClass = value.getClass();
        // Primitive property types are left to the reflective call below, because a boxed Integer
        // is never assignable to int.class.
        if (!type.isAssignableFrom(valueClass) && !type.isPrimitive()) {
            // Same name but not assignable means the value's class and the property's class are
            // distinct Class objects from different class loaders.
            if (type.getName().equals(valueClass.getName())) {
                // If the class name is equal but the class is not assignable => the plugin class for this property
                // instance has been loaded by 2 distinct ClassLoaders.
                throw new ClassCastException("ClassLoader mismatch: the value loaded with ClassLoader \""
                        + valueClass.getClassLoader() + "\" cannot be assigned to the plugin loaded with ClassLoader \""
                        + type.getClassLoader() + "\"");
            } else {
                throw new ClassCastException(valueClass + " is not assignable to " + type);
            }
        }

        try {
            writer.invoke(plugin, value);
        } catch (IllegalArgumentException ex) {
            // For primitive types, the setter rejecting the argument means the boxed value did not
            // match the primitive, so it is reported as a ClassCastException like the
            // non-primitive case.
            if (type.isPrimitive()) {
                // If the type is primitive => the value has probably been autoboxed.
                throw new ClassCastException(value.getClass() + " is not assignable to " + type);
            } else {
                Debug.error(ex); // should never occur
            }
        } catch (IllegalAccessException ex) {
            Debug.error(ex); // should never occur
        } catch (InvocationTargetException ex) {
            // The plugin's setter threw, for example to reject the value: the caller gets it.
            if (ex.getCause() instanceof RuntimeException) {
                // Runtime exceptions from the setter are rethrown as they are; checked ones are
                // wrapped in a RuntimeException.
                throw (RuntimeException) ex.getCause();
            }
            throw new RuntimeException(ex.getCause());
        }
    }

    @Override
    public String toString() {
        // Gives the plugin's simple class name, a "#" and the property name, as in "Delay#gain".
        return plugin.getClass().getSimpleName() + "#" + getName();
    }

}
