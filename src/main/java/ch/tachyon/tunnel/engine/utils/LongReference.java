/*
 * Holds one long that callers read and replace; it starts at 0.
 */
package ch.tachyon.tunnel.engine.utils;

/**
 * A mutable long.
 */
public class LongReference {

    private long value;

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }
}
