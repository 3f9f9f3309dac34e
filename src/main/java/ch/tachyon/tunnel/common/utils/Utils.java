/*
 * Holds the platform line separator, read once when the class loads.
 */
package ch.tachyon.tunnel.common.utils;

/**
 * Common constants.
 **/
public class Utils {

    public static final String NEW_LINE = System.lineSeparator();

}
