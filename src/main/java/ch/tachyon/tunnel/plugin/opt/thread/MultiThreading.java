package ch.tachyon.tunnel.plugin.opt.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate that the plug-in can be processed by several instances on several threads.
 * 
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiThreading {

	// A markov plug-in depends on its own past and is never run on several threads.
	boolean markov() default false;

}
