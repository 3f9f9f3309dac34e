/*
 * A ring buffer of the most recent float samples with its own write cursor. Writes append at index
 * and wrap, and reads look back from index with a negative pastOffset. Once more values than the
 * capacity are written, the oldest are overwritten.
 */
package ch.tachyon.tunnel.engine.utils;

public class HistoryBuffer {

    private final float[] data;

    private int index;

    public HistoryBuffer(int capacity) {
        data = new float[capacity];
    }

    public void write(float[] input) {
        for (int i = 0; i < input.length; i++) {
            data[index] = input[i];
            index = (index + 1) % data.length;
        }
    }

    public void write(float value) {
        data[index] = value;
        index = (index + 1) % data.length;
    }

    public void read(int pastOffset, float[] output) {
        read(pastOffset, output, output.length);
    }

    public void read(int pastOffset, float[] output, int amount) {

        // A block read must start at least amount samples back, so it ends at or before the latest
        // sample, e.g. amount 4 needs pastOffset -4 or less.
        if (pastOffset > -amount) {
            throw new IllegalArgumentException();
        }

        int offset = (index + data.length + pastOffset) % data.length;
        if (offset < 0) {
            throw new IllegalArgumentException("Read past capacity");
        }

        for (int i = 0; i < amount; i++) {
            output[i] = data[(i + offset) % data.length];
        }
    }

    public float read(int pastOffset) {

        // pastOffset -1 is the latest sample, e.g. capacity 8, index 2 and pastOffset -3 give
        // (2+8-3)%8 = 7.
        int offset = (index + data.length + pastOffset) % data.length;
        if (offset < 0) {
            throw new IllegalArgumentException("Read past capacity");
        }

        return data[offset];
    }
}
