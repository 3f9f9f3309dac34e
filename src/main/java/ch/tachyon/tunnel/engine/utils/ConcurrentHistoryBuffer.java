/*
 * Keeps a ring of past float samples whose positions are not stored but derived from a clock the
 * caller passes, as clock modulo the capacity. Writers and readers share no cursor, so a reader
 * looks back from its own clock with a negative pastOffset.
 */
package ch.tachyon.tunnel.engine.utils;

public class ConcurrentHistoryBuffer {

    private final int size;
    private final float[] data;

    public ConcurrentHistoryBuffer(int size, int capacity) {
        this.size = size;
        this.data = new float[capacity];
    }

    public void write(float[] input, long clock) {
        write(input, input.length, clock);
    }

    public void write(float[] input, int length, long clock) {
        // Value i of the block lands at (clock + i) mod capacity, wrapping at the end, e.g.
        // capacity 8 and clock 14 put three values into slots 6, 7 and 0.
        int index = (int) (clock % data.length);
        for (int i = 0; i < length; i++) {
            data[index] = input[i];
            index = (index + 1) % data.length;
        }
    }

    public void write(float value, long clock) {
        int index = (int) (clock % data.length);
        data[index] = value;
    }

    public void read(int pastOffset, float[] output, long clock) {
        read(pastOffset, output, output.length, clock);
    }

    public void read(int pastOffset, float[] output, int amount, long clock) {

        // Offsets further back than the size given at construction are rejected.
        if (pastOffset < -size) {
            throw new IllegalArgumentException();
        }

        int index = (int) (clock % data.length);
        // Adding the capacity keeps the sum non-negative for offsets back to one capacity, e.g.
        // capacity 8, clock 14 and pastOffset -3 give index 6 and start slot (6+8-3)%8 = 3.
        int offset = (index + data.length + pastOffset) % data.length;
        if (offset < 0) {
            throw new IllegalArgumentException("Read past capacity");
        }

        for (int i = 0; i < amount; i++) {
            output[i] = data[(i + offset) % data.length];
        }
    }

    public float read(int pastOffset, long clock) {

        int index = (int) (clock % data.length);
        int offset = (index + data.length + pastOffset) % data.length;
        if (offset < 0) {
            throw new IllegalArgumentException("Read past capacity");
        }

        return data[offset];
    }
}
