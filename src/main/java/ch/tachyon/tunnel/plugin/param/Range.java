package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Range of the parameter's values.
 * 
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {

	double minValue();

	double maxValue();

	// NaN for no default: the parameter keeps its value when the plug-in is loaded.
	double defaultValue() default Double.NaN;

}
