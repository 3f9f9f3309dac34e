package ch.tachyon.tunnel.common;

/**
 * The direction of a stream, seen from an effect.
 **/
public enum IoDirection {

    INPUT, OUTPUT

}
