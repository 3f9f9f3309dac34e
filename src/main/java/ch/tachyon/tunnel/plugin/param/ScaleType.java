package ch.tachyon.tunnel.plugin.param;

/**
 * Scale on which a parameter is shown.
 * 
 *
 */
public enum ScaleType {
	LINEAR, LOGARITHMIC
}
