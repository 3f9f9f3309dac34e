/*
 * Small plug-ins written against the plug-in interfaces (in place, pull, push, single and
 * multi-channel, with latency, fixed chunk length, mid/side and multithreading markers), and
 * helpers that build a test signal, apply a plug-in directly, or drive a host-side effect. The run
 * method plays the host: it loads and starts the effect, feeds the input in the way its host
 * interface requires, and collects a copy of every written buffer. It then stops and unloads the
 * effect and drops the reported latency. Tests compare run's output with direct's to check that a
 * bridge between interfaces keeps the plug-in's output.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.*;
import ch.tachyon.tunnel.host.MultiChanArraySink;
import ch.tachyon.tunnel.host.MultiChanArraySource;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.*;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.spec.MidSide;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import java.util.Arrays;

/** Small plug-ins of the processing tests, and a host driving any host interface. */
public class BridgePlugins {

    /** Halves the samples, taking a time of its own on every chunk so that parallel chunks end out of order. */
    public static class Gain implements ch.tachyon.tunnel.plugin.ISimpleEffect {
        /**
         * The sleep is |data[0]| * 4 ms, truncated to a long: a first sample of 0.9 gives 3.6, so
         * 3 ms. An empty chunk sleeps 0 ms and changes nothing.
         */
        public void process(float[] data) {
            try {
                Thread.sleep(data.length == 0 ? 0 : (long) Math.abs(data[0] * 4));
            } catch (InterruptedException ex) {
                // process declares no checked exception, so the interruption is wrapped in an
                // unchecked one.
                throw new IllegalStateException(ex);
            }
            for (int i = 0; i < data.length; i++) data[i] *= 0.5f;
        }
    }

    /**
     * Each channel array is halved in place by a fresh Gain, one channel after another; Gain keeps
     * no state, so this equals one shared instance.
     */
    public static class McGain implements IMultiChanEffect {
        public void process(float[][] data) {
            for (float[] chan : data) new Gain().process(chan);
        }
    }

    public static class PullGain implements ch.tachyon.tunnel.plugin.IPullEffect {
        /**
         * Reads up to output.length samples, then halves the whole array; samples past n are
         * halved too, but the returned n tells the caller how many are valid.
         */
        public int process(ISingleChanAudioSource source, float[] output) {
            int n = source.readSamples(output);
            new Gain().process(output);
            return n;
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class McPullGain implements IMultiChanPullEffect {
        /**
         * Multi-channel form of PullGain: the returned count applies to every channel.
         */
        public int process(IMultiChanAudioSource source, float[][] output) {
            int n = source.readSamples(output);
            new McGain().process(output);
            return n;
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class PushGain implements ch.tachyon.tunnel.plugin.IPushEffect {
        /**
         * Copies only the first length samples, so the caller's array is left untouched and a
         * short final chunk is written at its true length.
         */
        public void process(float[] input, int length, ISingleChanAudioSink sink) {
            float[] out = Arrays.copyOf(input, length);
            new Gain().process(out);
            sink.writeSamples(out);
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class McPushGain implements IMultiChanPushEffect {
        /**
         * Every channel is cut to length, so the sink gets as many channels as the input, all of
         * the same valid size.
         */
        public void process(float[][] input, int length, IMultiChanAudioSink sink) {
            float[][] out = new float[input.length][];
            for (int c = 0; c < input.length; c++) out[c] = Arrays.copyOf(input[c], length);
            new McGain().process(out);
            sink.writeSamples(out);
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    /** Delays its input by 100 frames, and says so. */
    public static class Delay implements ch.tachyon.tunnel.plugin.ISimpleEffect, ILatency {
        /**
         * Circular buffer of the last 100 input samples; pos is the slot read and then
         * overwritten. It persists across calls, so chunks chain seamlessly, and the first 100
         * output frames are zeros.
         */
        private final float[] line = new float[100];
        private int pos;
        public void process(float[] data) {
            for (int i = 0; i < data.length; i++, pos = (pos + 1) % 100) {
                float x = data[i];
                data[i] = line[pos];
                line[pos] = x;
            }
        }
        /**
         * The same 100 for every direction; run drops this many leading frames so that output
         * lines up with input.
         */
        public double getLatency(IoDirection direction) { return 100; }
    }

    /** Running sum: its output shows whether an instance saw one channel only. */
    public static class Sum implements ch.tachyon.tunnel.plugin.ISimpleEffect {
        private float sum;
        public void process(float[] data) {
            // Each sample becomes the total of everything this instance has processed: inputs 1,
            // 2, 3 give 1, 3, 6. One instance fed two channels would mix both totals.
            for (int i = 0; i < data.length; i++) data[i] = sum += data[i];
        }
    }

    @MidSide
    public static class Abs implements ch.tachyon.tunnel.plugin.ISimpleEffect {
        public void process(float[] data) {
            for (int i = 0; i < data.length; i++) data[i] = Math.abs(data[i]);
        }
    }

    public static class FixedGain extends Gain implements IFixedChunkLength {
        /**
         * The assert checks each chunk is exactly 100 frames (only with assertions enabled), so a
         * bridge must regroup host chunks, such as 77-frame ones, into chunks of 100.
         */
        public void process(float[] data) {
            assert data.length == 100;
            super.process(data);
        }
        public int getFixedChunkLength() { return 100; }
    }

    public static class FixedMcPushGain extends McPushGain implements IFixedChunkLength {
        /**
         * The check is on the array size, not on length: a final chunk may carry fewer valid
         * frames in a 100-frame array.
         */
        public void process(float[][] input, int length, IMultiChanAudioSink sink) {
            assert input[0].length == 100;
            super.process(input, length, sink);
        }
        public int getFixedChunkLength() { return 100; }
    }

    /** Adds the sample two frames ahead, in chunks of 300: past the end of the stream it must see zeros. */
    public static class LookAhead implements ch.tachyon.tunnel.plugin.IPushEffect, ILatency, IFixedChunkLength {
        /**
         * The two previous input samples, kept across calls, so the 300-frame chunks chain without
         * a gap.
         */
        private float before2, before1;
        public void process(float[] input, int length, ISingleChanAudioSink sink) {
            float[] out = new float[length];
            // out[i] is input[i-2] + input[i]: inputs 1, 2, 3, 4 give 1, 2, 4, 6. After run drops
            // the 2-frame latency, frame i holds input[i] + input[i+2].
            for (int i = 0; i < length; i++) {
                out[i] = before2 + input[i];
                before2 = before1;
                before1 = input[i];
            }
            sink.writeSamples(out);
        }
        public double getLatency(IoDirection direction) { return 2; }
        public int getFixedChunkLength() { return 300; }
        public boolean canWriteFasterThanRead() { return false; }
    }

    @MultiThreading
    public static class MtGain extends Gain { }

    @MultiThreading
    public static class MtMcGain extends McGain { }

    @MultiThreading
    public static class MtPushGain extends PushGain { }

    @MultiThreading
    public static class MtMcPushGain extends McPushGain { }

    /** Needs a history too long for its chunks to be worth processing in parallel. */
    @MultiThreading
    public static class MtLongHistoryDelay extends Delay implements ITimeLocal {
        /**
         * Asks for 8192 frames before every chunk; with 512-frame chunks MultiThreadingTest
         * expects this plug-in not to be parallelized.
         */
        public int getRequiredFramesBefore(ch.tachyon.tunnel.plugin.IProcessingInfo info) { return 8192; }
    }

    /** A test signal, different on every channel. */
    public static float[][] signal(int nbChans, int length) {
        // Channel c at frame i is sin(i * 0.01 * (c + 1)) + 0.1c: channel 1 starts at 0.1 and runs
        // twice as fast as channel 0.
        float[][] result = new float[nbChans][length];
        for (int c = 0; c < nbChans; c++)
            for (int i = 0; i < length; i++) result[c][i] = (float) Math.sin(i * 0.01 * (c + 1)) + 0.1f * c;
        return result;
    }

    /** Applies a single-channel plug-in directly, one instance per channel. */
    public static float[][] direct(Class<? extends ch.tachyon.tunnel.plugin.ISimpleEffect> type, float[][] input) throws Exception {
        float[][] result = new float[input.length][];
        for (int c = 0; c < input.length; c++) {
            // The clone keeps the input unchanged for the later comparison; a new instance per
            // channel keeps the state of Sum or Delay apart per channel.
            result[c] = input[c].clone();
            type.getConstructor().newInstance().process(result[c]);
        }
        return result;
    }

    /**
     * Runs the whole input through the effect as a host does, in chunks of the largest given length:
     * in place (compensating the reported latency), pulling from a source (each given length in
     * turn) or pushing into a sink.
     */
    public static float[][] run(IEffect effect, float[][] input, int... chunks) {
        // Frame count comes from channel 0, so at least one channel is required; latency stays 0
        // outside the in-place branch.
        int nbChans = input.length, length = input[0].length, latency = 0, amount, asked, pulls = 0;
        // The largest given length sets the chunk of the in-place and push branches; getAsInt
        // throws if no length is given.
        int chunk = Arrays.stream(chunks).max().getAsInt();
        ProcessingInfo info = new ProcessingInfo(nbChans, 44100, 24, chunk);
        // load then startProcessing, mirrored at the end by stopProcessing then unload.
        effect.load(info);
        effect.startProcessing(info);
        MultiChanArraySink result = new MultiChanArraySink();
        // Every written buffer is copied before it is kept, so collected data stays fixed even if
        // the writer reuses or later changes its arrays.
        IMultiChanAudioSink sink = new IMultiChanAudioSink() {
            public void writeSamples(float[][] buffer) {
                float[][] copy = new float[buffer.length][];
                for (int c = 0; c < buffer.length; c++) copy[c] = buffer[c].clone();
                result.writeSamples(copy);
            }
            public void close() { }
        };
        if (effect instanceof ISingleChanEffect || effect instanceof ISimpleEffect) {
            latency = effect instanceof ISingleChanEffect ? ((ISingleChanEffect) effect).getLatency()
                    : ((ISimpleEffect) effect).getLatency();
            // The loop runs to length + latency so that zeros push the delayed tail out: length
            // 1000, latency 100, chunk 256 gives blocks at 0, 256, 512, 768 and a last one of 76
            // frames at 1024, 1100 frames in all.
            for (int pos = 0; pos < length + latency; pos += chunk) {
                float[][] block = new float[nbChans][Math.min(chunk, length + latency - pos)];
                // Once pos passes length the block stays all zeros; otherwise only the frames
                // still in the input are copied, e.g. 232 of 256 at pos 768.
                for (int c = 0; c < nbChans && pos < length; c++)
                    System.arraycopy(input[c], pos, block[c], 0, Math.min(block[c].length, length - pos));
                // The single-channel interface only gets channel 0; callers give it a one-channel
                // input.
                if (effect instanceof ISingleChanEffect) ((ISingleChanEffect) effect).process(block[0]);
                else ((ISimpleEffect) effect).process(block);
                sink.writeSamples(block);
            }
        } else if (effect instanceof ISingleChanPullEffect || effect instanceof IPullEffect) {
            // The mono wrapper reads into channel 0 only, which covers the single-channel host
            // given one channel.
            MultiChanArraySource source = new MultiChanArraySource(input, 44100);
            ISingleChanAudioSource mono = new ISingleChanAudioSource() {
                public int readSamples(float[] buffer) { return source.readSamples(new float[][] {buffer}); }
                public AudioStreamFormat getAudioFormat() { return source.getAudioFormat(); }
                public void close() { }
            };
            // Pull lengths cycle through chunks: 300, 1024, 77 gives 300, 1024, 77, 300... The
            // first pull returning less than asked counts as the end of the stream, and its
            // shortened buffer is still written.
            do {
                asked = chunks[pulls++ % chunks.length];
                float[][] output = new float[nbChans][asked];
                amount = effect instanceof IPullEffect ? ((IPullEffect) effect).process(source, output)
                        : ((ISingleChanPullEffect) effect).process(mono, output[0]);
                // Only the returned amount is kept, so unfilled frames never reach the result.
                for (int c = 0; c < nbChans; c++) output[c] = Arrays.copyOf(output[c], amount);
                sink.writeSamples(output);
            } while (amount == asked);
        } else {
            ISingleChanAudioSink mono = new ISingleChanAudioSink() {
                public void writeSamples(float[] buffer) { sink.writeSamples(new float[][] {buffer}); }
                public void close() { }
            };
            // A length less than the chunk ends the stream
            for (int pos = 0; pos <= length; pos += chunk) {
                // Arrays are always a full chunk long; frames past amount stay zero.
                float[][] block = new float[nbChans][chunk];
                amount = Math.min(chunk, length - pos);
                for (int c = 0; c < nbChans; c++) System.arraycopy(input[c], pos, block[c], 0, amount);
                if (effect instanceof IPushEffect) ((IPushEffect) effect).process(block, amount, sink);
                else ((ISingleChanPushEffect) effect).process(block[0], amount, mono);
                if (amount < chunk) break;
            }
        }
        effect.stopProcessing();
        effect.unload();
        float[][] output = result.toArray();
        // Drops the first latency frames of each channel so that output frame i lines up with
        // input frame i.
        for (int c = 0; c < output.length; c++) output[c] = Arrays.copyOfRange(output[c], latency, output[c].length);
        return output;
    }
}
