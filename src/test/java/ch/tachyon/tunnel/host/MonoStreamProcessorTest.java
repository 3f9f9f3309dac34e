package ch.tachyon.tunnel.host;

import static ch.tachyon.tunnel.engine.bridges.BridgePlugins.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MonoStreamProcessorTest {

    @Test
    void processAppliesTheEffect() throws Exception {
        float[] input = signal(1, 5000)[0];
        MonoStreamProcessor processor = new MonoStreamProcessor(5000);
        assertArrayEquals(direct(Gain.class, new float[][] {input})[0], processor.process(input, 44100, processor.getPlugin(Gain.class)));
    }

    @Test
    void latencyIsCompensated() {
        float[] input = signal(1, 5000)[0];
        MonoStreamProcessor processor = new MonoStreamProcessor(5000);
        // The delay comes out aligned: no leading delay, same length
        assertArrayEquals(input, processor.process(input, 44100, processor.getPlugin(Delay.class)));
    }
}
