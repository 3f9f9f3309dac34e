package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Channels the plug-in works on.
 * 
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Channels {

	// The fewest channels the plug-in works on; above 1, it is never run one instance per channel.
	int min();

}
