/*
 * Tests the multi-channel processor. A stereo signal pulled through Gain in 1000-frame reads must
 * match the plugin applied directly, and the processor must report full progress and the input
 * length. A chained fixed-chunk effect must get the whole stream, and a source whose channel count
 * differs from the processor's is rejected.
 */
package ch.tachyon.tunnel.host;

import static ch.tachyon.tunnel.engine.bridges.BridgePlugins.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.host.effect.IPullEffect;

import org.junit.jupiter.api.Test;

class StreamProcessorTest {

    @Test
    void stereoSourceThroughGainIsReadToTheEnd() throws Exception {
        float[][] input = signal(2, 5000);
        StreamProcessor processor = new StreamProcessor(44100, 2, 5000);
        processor.setCallbackInfo(5000, null);
        IMultiChanAudioSource output = processor.filter(new MultiChanArraySource(input, 44100), processor.getPlugin(Gain.class));
        MultiChanArraySink sink = new MultiChanArraySink();
        float[][] buffer;
        // Reads 1000 frames at a time; a short read is trimmed to the frames actually read, and
        // the loop stops once that trimmed buffer has been written. With 5000 frames there are
        // five full reads, so a sixth, short read is needed to end the loop.
        do {
            buffer = new float[2][1000];
            int amount = output.readSamples(buffer);
            if (amount < 1000) buffer = new float[][] {java.util.Arrays.copyOf(buffer[0], amount), java.util.Arrays.copyOf(buffer[1], amount)};
            sink.writeSamples(buffer);
        } while (buffer[0].length == 1000);
        assertArrayEquals(direct(Gain.class, input), sink.toArray());
        // Progress and output length are checked only after the stream has been read to its end.
        assertEquals(100, processor.getProgressPercent());
        assertEquals(5000, processor.getOutputLength());
    }

    @Test
    void aSecondEffectWithAFixedChunkLengthGetsTheWholeStreamOfTheFirst() throws Exception {
        float[][] input = signal(2, 5000);
        StreamProcessor processor = new StreamProcessor(44100, 2, 5000);
        IMultiChanAudioSource first = processor.filter(new MultiChanArraySource(input, 44100), processor.getPlugin(Gain.class));
        IMultiChanAudioSource output = processor.filter(first, processor.getPlugin(FixedGain.class));
        float[][] result = new float[2][6000];
        // The 6000-frame buffer leaves room past the 5000-frame stream, so a return of 5000 shows
        // the chained effect got the whole stream in one read.
        assertEquals(5000, output.readSamples(result));
        float[][] expected = direct(Gain.class, direct(Gain.class, input));
        for (int c = 0; c < 2; c++)
            assertArrayEquals(expected[c], java.util.Arrays.copyOf(result[c], 5000));
    }

    @Test
    void sourceWithAnotherChannelCountIsRefused() {
        // The processor is set up for 2 channels, while the source below has 3.
        StreamProcessor processor = new StreamProcessor(44100, 2, 10);
        IPullEffect effect = processor.getPlugin(Gain.class);
        assertThrows(IllegalArgumentException.class,
                () -> processor.filter(new MultiChanArraySource(new float[3][10], 44100), effect));
    }
}
