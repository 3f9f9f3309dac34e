/*
 * Checks that a FloatQueue built with (2, 2) starts full, and that popArray then yields the
 * remaining zero followed by the pushed 1.
 */
package ch.tachyon.tunnel.engine.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class FloatQueueTest {

    @Test
    void queueCreatedFullTakesValuesOnceOneIsPopped() {
        FloatQueue queue = new FloatQueue(2, 2);
        // One pop must come before the push, because the queue holds no free room.
        queue.pop();
        queue.push(1);
        float[] output = new float[2];
        queue.popArray(output);
        assertArrayEquals(new float[] { 0, 1 }, output);
    }
}
