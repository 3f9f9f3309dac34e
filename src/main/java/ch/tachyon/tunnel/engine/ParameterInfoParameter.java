/*
 * Adapts a parameter described at run time to the host's parameter interface, taking its name,
 * type, annotations and stored value from its ParameterInfo and the plugin instance. Host-facing
 * values pass through the parameter's transform: getValue transforms what the info reads, and
 * setValue untransforms before setInternalValue checks the range and writes through the info.
 * Description, unit, range, scale and transform come from annotations, with a default or null when
 * an annotation is absent.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;

/**
 * Wraps a parameter described at run time by a plugin (IDynamicMetaData) for delivery to the host.
 * It answers as PropertyParameter does, but its annotations are those of the ParameterInfo.
 */
public class ParameterInfoParameter<P extends IPlugin> implements IParameter {

    private final P plugin;
    private final ParameterInfo<P> info;

    public ParameterInfoParameter(P plugin, ParameterInfo<P> info) {
        this.plugin = plugin;
        this.info = info;
    }

    @Override
    public String getDisplayName() {
        Name nameAnno = getAnnotation(Name.class);
        if (nameAnno != null) {
            return nameAnno.value();
        }
        String name = info.getName();
        // Without @Name, the first letter is upper-cased before convertName runs, so a name such
        // as gain is passed on as Gain.
        return PluginToHostWrapper.convertName(name.substring(0, 1).toUpperCase() + name.substring(1));
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public Class<?> getType() {
        return info.getType();
    }

    @Override
    public String getDescription() {
        Description description = getAnnotation(Description.class);
        return (description != null) ? description.value() : null;
    }

    @Override
    public String getUnit() {
        Unit unit = getAnnotation(Unit.class);
        return (unit != null) ? unit.value() : null;
    }

    @Override
    public IParameterTransform getTransform() {
        Transform transformAnno = getAnnotation(Transform.class);
        if (transformAnno == null) {
            // A parameter without @Transform gets the shared identity transform, so its values
            // pass through unchanged.
            return IdentityTransform.getInstance();
        }
        try {
            // Each call builds a new transform through its no-argument constructor, and a
            // reflection failure becomes an unchecked exception naming the parameter and the
            // plugin.
            return transformAnno.value().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Cannot instanciate " + transformAnno.value()
                    + " specified by the @Transform annotation on parameter \"" + getDisplayName() + "\""
                    + " of the plugin \"" + plugin.getClass().getName() + "\"", ex);
        }
    }

    @Override
    public Range getRange() {
        // A null range means the parameter has no bounds, which skips the check in
        // setInternalValue.
        return getAnnotation(Range.class);
    }

    @Override
    public ScaleType getScaleType() {
        Scale scale = getAnnotation(Scale.class);
        // LINEAR is the default scale when no @Scale is present.
        return (scale != null) ? scale.value() : ScaleType.LINEAR;
    }

    @Override
    public <E extends Annotation> E getAnnotation(Class<E> annoType) {
        return info.getAnnotation(annoType);
    }

    /**
     * Only Number values go through the transform.
     */
    @Override
    public Object getValue(IProcessingInfo processingInfo) {
        Object value = getInternalValue();
        if (value instanceof Number) {
            // The host's processing info is wrapped in a bridge, so the plugin-side transform
            // receives the plugin's interface.
            value = getTransform().transform((Number) value, new ProcessingInfoBridge(processingInfo));
        }
        return value;
    }

    @Override
    public void setValue(Object value, IProcessingInfo processingInfo) {
        if (value instanceof Number) {
            // Untransforming comes before setInternalValue, so the range check applies to the
            // stored value rather than the shown one.
            value = getTransform().untransform((Number) value, new ProcessingInfoBridge(processingInfo));
        }
        setInternalValue(value);
    }

    @Override
    public Object getInternalValue() {
        // Reads straight from the plugin through the info, with no transform applied.
        return info.getValue(plugin);
    }

    /**
     * Writes an untransformed value.
     * 
     * @throws IllegalArgumentException if value is outside of the allowed range for the parameter
     */
    @Override
    public void setInternalValue(Object value) {
        // Same check as PropertyParameter: bounds that only differ at float precision are accepted.
        Range range = getRange();
        if (range != null) {
            // The value is converted to a double according to the parameter type, so that it can
            // be compared with the bounds.
            double doubleValue = DoubleConverter.toDouble(value, getType());
            // A value is rejected only when it lies outside the bounds and also differs from both
            // bounds at float precision: with a range of [0, 4], the value 4.0000001 passes
            // because it rounds to 4.0f, while 4.1 throws.
            if ((doubleValue < range.minValue() || doubleValue > range.maxValue())
                    && (float) doubleValue != (float) range.minValue() && (float) doubleValue != (float) range.maxValue()) {
                throw new IllegalArgumentException("Value out of range for parameter \"" + getDisplayName() + "\": "
                        + value + "; range: [" + range.minValue() + " - " + range.maxValue() + "]");
            }
        }
        // The value is written only after the check passes, so a rejected value leaves the plugin
        // unchanged.
        info.setValue(plugin, value);
    }
}
