/*
 * Annotation giving the category name of a plug-in class, kept at run time so it can be read by
 * reflection.
 */
package ch.tachyon.tunnel.plugin.opt.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Category of the plug-in.
 * 
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Category {

	String value();

}
