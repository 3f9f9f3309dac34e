/*
 * A fixed-capacity ring FIFO of floats. writePos and readPos advance modulo the capacity, and size
 * counts the stored values, so full and empty are told apart by size, not by the positions. Single
 * values and arrays can be pushed and popped; each block operation copies in at most two
 * System.arraycopy runs around the wrap point. Overflow and underflow throw IllegalStateException
 * instead of growing or blocking.
 */
package ch.tachyon.tunnel.engine.utils;

public class FloatQueue {

    private final float[] data;
    private final int capacity;
    private int readPos;
    private int writePos;
    private int size;

    public FloatQueue(int capacity) {
        this(0, capacity);
    }

    public FloatQueue(int initSize, int capacity) {

        // initSize values start out queued, read from slot 0, and hold whatever the new array
        // holds, i.e. zeros.
        if (initSize > capacity) {
            throw new IllegalArgumentException();
        }

        this.capacity = capacity;
        this.data = new float[capacity];
        // A full queue writes next at slot 0
        this.writePos = (initSize < capacity) ? initSize : 0;
        this.readPos = 0;
        this.size = initSize;
    }

    public int getSize() {
        return size;
    }

    public int getCapacity() {
        return capacity;
    }

    public void push(float value) {
        if (size >= capacity) {
            throw new IllegalStateException("Buffer overflow");
        }
        data[writePos] = value;
        writePos = (writePos + 1) % capacity;
        ++size;
    }

    public void pushArray(float[] input) {
        pushArray(input, input.length);
    }

    public void pushArray(float[] input, int length) {
        pushArray(input, 0, length);
    }

    public void pushArray(float[] input, int offset, int length) {

        // The whole block is checked first, so a block that does not fit leaves the queue
        // untouched.
        if (size + length > capacity) {
            throw new IllegalStateException("Buffer overflow");
        }

        size += length;
        while (length > 0) {
            // Copies up to the end of the array, then wraps to slot 0, e.g. capacity 8, writePos 6
            // and length 5 copy 2 values to slots 6-7 and 3 to slots 0-2, leaving writePos at 3.
            int amount = Math.min(length, capacity - writePos);
            System.arraycopy(input, offset, data, writePos, amount);
            writePos = (writePos + amount) % capacity;
            offset += amount;
            length -= amount;
        }
    }

    public float peek() {

        if (size == 0) {
            throw new IllegalStateException("Buffer underflow");
        }

        return data[readPos];
    }

    public float pop() {
        if (size == 0) {
            throw new IllegalStateException("Buffer underflow");
        }
        float result = data[readPos];
        --size;
        readPos = (readPos + 1) % capacity;
        return result;
    }

    public void popArray(float[] output) {
        popArray(output, 0, output.length);
    }

    public void popArray(float[] output, int offset, int length) {

        // As with pushArray, nothing is removed unless at least length values are queued.
        if (size < length) {
            throw new IllegalStateException("Buffer underflow");
        }

        size -= length;
        while (length > 0) {
            int amount = Math.min(length, capacity - readPos);
            System.arraycopy(data, readPos, output, offset, amount);
            readPos = (readPos + amount) % capacity;
            offset += amount;
            length -= amount;
        }
    }

    @Override
    public String toString() {
        return "FloatQueue{" + "capacity=" + capacity + ",size=" + size + "}";
    }
}
