/*
 * Names the IParameterTransform class that converts a parameter method's values, kept at runtime
 * so reflection can read it.
 */
package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Transformation to apply to the parameter's values.
 * 
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Transform {

	Class<? extends IParameterTransform> value();

}
