/*
 * Attaches a unit label to a parameter method, kept at runtime so reflection can read it; the
 * value may be omitted.
 */
package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unit label of the parameter.
 * 
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Unit {

	String value() default "";

}
