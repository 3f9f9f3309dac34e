package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.lang.annotation.Annotation;

/**
 * A parameter of an effect, as the host sees it.
 * 
 *
 */
public interface IParameter {

	/** Name shown to the user */
	String getDisplayName();
	/** Name by which the effect finds the parameter */
	String getName();
	/** Type of the values */
	Class<?> getType();
	/** Description, or null */
	String getDescription();
	/** Unit label, or null */
	String getUnit();
	/** Transformation between the internal value and the value shown to the host */
	IParameterTransform getTransform();
	/** Range of the internal values, or null */
	Range getRange();
	ScaleType getScaleType();
	/** Returns an annotation of the parameter, or null */
	<E extends Annotation> E getAnnotation(Class<E> annoType);

	/** The value shown to the host: the internal value, transformed */
	Object getValue(IProcessingInfo info);
	/** Sets the value shown to the host: it is untransformed into the internal value */
	void setValue(Object value, IProcessingInfo info);

	Object getInternalValue();
	/**
	 * @throws IllegalArgumentException if value is outside of the range of the parameter
	 */
	void setInternalValue(Object value);
}
