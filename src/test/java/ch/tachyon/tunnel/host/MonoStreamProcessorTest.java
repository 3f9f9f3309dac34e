/*
 * Tests the single-channel processor against the bridge plugins. Processing must equal applying
 * the same plugin directly, and a second filter chained on the first must receive the whole
 * 5000-sample stream. A delaying plugin's latency must be removed, so its output matches the
 * input.
 */
package ch.tachyon.tunnel.host;

import static ch.tachyon.tunnel.engine.bridges.BridgePlugins.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;

import org.junit.jupiter.api.Test;

class MonoStreamProcessorTest {

    @Test
    void processAppliesTheEffect() throws Exception {
        float[] input = signal(1, 5000)[0];
        MonoStreamProcessor processor = new MonoStreamProcessor(5000);
        // direct applies Gain to the same signal outside the processor, which gives the expected
        // samples.
        assertArrayEquals(direct(Gain.class, new float[][] {input})[0], processor.process(input, 44100, processor.getPlugin(Gain.class)));
    }

    @Test
    void aSecondFilterWithAFixedChunkLengthGetsTheWholeStreamOfTheFirst() throws Exception {
        float[][] input = signal(1, 5000);
        MultiChanArraySource source = new MultiChanArraySource(input, 44100);
        MonoStreamProcessor processor = new MonoStreamProcessor(5000);
        // Adapts the multi-channel array source to the single-channel interface by wrapping each
        // buffer as a one-channel array.
        ISingleChanAudioSource first = processor.filter(new ISingleChanAudioSource() {
            public int readSamples(float[] buffer) { return source.readSamples(new float[][] {buffer}); }
            public AudioStreamFormat getAudioFormat() { return source.getAudioFormat(); }
            public void close() { }
        }, processor.getPlugin(Gain.class));
        ISingleChanAudioSource output = processor.filter(first, processor.getPlugin(FixedGain.class));
        // The buffer is 1000 samples longer than the stream, so a read count of 5000 shows the
        // whole stream came through in one call and nothing past its end.
        float[] result = new float[6000];
        assertEquals(5000, output.readSamples(result));
        // Gain is applied twice, once per filter in the chain, so FixedGain must produce the same
        // samples as Gain here.
        assertArrayEquals(direct(Gain.class, direct(Gain.class, input))[0], java.util.Arrays.copyOf(result, 5000));
    }

    @Test
    void latencyIsCompensated() {
        float[] input = signal(1, 5000)[0];
        MonoStreamProcessor processor = new MonoStreamProcessor(5000);
        // The delay comes out aligned: no leading delay, same length
        assertArrayEquals(input, processor.process(input, 44100, processor.getPlugin(Delay.class)));
    }
}
