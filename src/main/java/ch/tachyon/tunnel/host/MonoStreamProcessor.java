package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The implementation of <code>IProcessingInfo</code> and entry point for processing a single-channel stream.
 **/
public class MonoStreamProcessor implements IProcessingInfo {

    /**
     * Bounds for negociateFixedChunkLength: a plugin length outside 64..16384 falls back to 2048.
     */
    protected static final int MIN_CHUNK_LENGTH = 64;

    protected static final int PREFERRED_CHUNK_LENGTH = 2048;

    protected static final int MAX_CHUNK_LENGTH = 16384;

    protected double sampleRate;

    protected final long length;

    protected double lengthChange = 1.0;

    /**
     * Stays 2048 unless a plugin negotiates a different length through this processor.
     */
    protected int chunkLength = PREFERRED_CHUNK_LENGTH;

    protected BitSet channels;

    /**
     * Construct a processing representation configured for a given input length.
     * 
     * @param length
     *            the length of the input
     **/
    public MonoStreamProcessor(long length) {
        this.length = length;
    }

    /**
     * Construct a processing representation of unknown input length.
     **/
    public MonoStreamProcessor() {
        this(ProcessingInfo.LENGTH_UNKNOWN);
    }

    /**
     * Return an effect implementing the given communication interface that is linked to the given plugin class.
     * <p>
     * The instantiation takes care of loading the plugin. Unloading is done by <code>process</code> once it has done
     * the processing.
     **/
    public <E extends IPlugin> ISingleChanPullEffect getPlugin(Class<E> pluginTemplate) {
        ISingleChanPullEffect effect = StaticLoader.getPlugin(ISingleChanPullEffect.class, pluginTemplate);
        // The effect is loaded with this processor as its processing info; it is unloaded by
        // process or by closing a FilterSource.
        effect.load(this);
        return effect;
    }

    /**
     * Process the entire source into the target, then stop and unload the effect.
     * <p>
     * The source and the target are not closed by this method.
     **/
    public void process(ISingleChanAudioSource source, ISingleChanPullEffect effect, ISingleChanAudioSink target) {
        // Set before startProcessing so the effect sees the source rate through getSampleRate.
        this.sampleRate = source.getAudioFormat().getSampleRate();

        effect.startProcessing(this);

        try {
            // Allocated after startProcessing so it uses any chunk length negotiated through this
            // processor.
            float[] buffer = new float[chunkLength];
            int amount;

            // A chunk shorter than chunkLength marks the end; it is copied to its exact size so
            // the target never gets stale tail samples, and a zero amount writes an empty array.
            do {
                amount = effect.process(source, buffer);
                if (amount == chunkLength) target.writeSamples(buffer);
                else {
                    float[] lastChunk = new float[amount];
                    System.arraycopy(buffer, 0, lastChunk, 0, amount);
                    target.writeSamples(lastChunk);
                }
            } while (amount == chunkLength);
        } finally {
            // In finally so the effect is always stopped and unloaded, even when the effect or the
            // target throws.
            effect.stopProcessing();
            effect.unload();
        }
    }

    /**
     * Process the whole <code>input</code>.
     * 
     * @param input
     *            a 1-dimensional array containing float samples
     * @param sampleRate
     *            the sampling rate of the <code>input</code>
     * @param effect
     *            an effect coming from this processor
     * 
     * @return a 1-dimension float array containing the processed <code>input</code>
     **/
    public float[] process(final float[] input, final double sampleRate, ISingleChanPullEffect effect) {
        this.sampleRate = sampleRate;
        ISingleChanAudioSource source = new ISingleChanAudioSource() {

            private final int length;
            private int offset;

            {
                length = input.length;
                offset = 0;
            }

            // Returns 0 once the whole input has been read.
            @Override
            public int readSamples(float[] result) {
                int expected = result.length;
                int available = Math.min(expected, length - offset);
                if (available > 0) {
                    System.arraycopy(input, offset, result, 0, available);
                    offset += available;
                }
                return available;
            }

            @Override
            public AudioStreamFormat getAudioFormat() {
                return new AudioStreamFormat(sampleRate, 1, Float.SIZE);
            }

            @Override
            public void close() {
                // nop
            }

        };

        final List<float[]> data = new ArrayList<float[]>();
        ISingleChanAudioSink sink = new ISingleChanAudioSink() {

            @Override
            public void writeSamples(float[] result) {
                // Copied because process reuses the same buffer for every full chunk.
                float[] realData = new float[result.length];
                System.arraycopy(result, 0, realData, 0, result.length);
                data.add(realData);
            }

            @Override
            public void close() {
                // nop
            }
        };

        process(source, effect, sink);

        // Concatenates the chunks in order, e.g. 2048 + 2048 + 100 gives 4196 samples.
        int length = 0;
        for (float[] tmp : data)
            length += tmp.length;
        float[] output = new float[length];
        int offset = 0;
        for (float[] tmp : data) {
            length = tmp.length;
            System.arraycopy(tmp, 0, output, offset, length);
            offset += length;
        }

        return output;
    }

    /**
     * Attach an effect to a source and return a new processing source that applies the processing.
     * <p>
     * The source returned by this method must be closed by the caller.
     **/
    public ISingleChanAudioSource filter(ISingleChanAudioSource source, ISingleChanPullEffect effect) {
        this.sampleRate = source.getAudioFormat().getSampleRate();

        effect.startProcessing(this);

        // Accumulates over every filter attached to this processor, e.g. effects of 0.5 and 2.0
        // give 1.0.
        lengthChange *= effect.getTimeChange();

        return new FilterSource(source, effect);
    }

    /*
     * A closeable source controlling the effect lifetime.
     */
    class FilterSource implements ISingleChanAudioSource, Closeable {

        private final ISingleChanAudioSource source;

        private final ISingleChanPullEffect effect;

        private final float[] buffer;

        private int available, index;

        private boolean disposed;

        private FilterSource(ISingleChanAudioSource source, ISingleChanPullEffect effect) {
            this.source = source;
            this.effect = effect;

            buffer = new float[chunkLength];
            // Starting at chunkLength forces the first read to pull a chunk from the effect.
            index = chunkLength;
            disposed = false;
        }

        @Override
        public int readSamples(float[] dest) {
            int expected = dest.length;
            int done = 0;
            int chunk;

            while (expected > 0) {
                if (index >= buffer.length) {
                    available = effect.process(source, buffer);
                    index = 0;
                }
                chunk = Math.min(expected, available - index);
                if (chunk > 0) {
                    System.arraycopy(buffer, index, dest, done, chunk);
                    index += chunk;
                    done += chunk;
                    expected -= chunk;
                }
                // A fully consumed short chunk is the end of the stream: the effect is released,
                // and later reads return 0 without calling it again.
                if (index >= available && available < buffer.length) {
                    close();
                    break;
                }
            }

            return done;
        }

        @Override
        public AudioStreamFormat getAudioFormat() {
            return source.getAudioFormat();
        }

        @Override
        public void close() {
            // The flag makes close idempotent, so the effect is stopped and unloaded once whether
            // the end of stream, the caller or finalize gets there first.
            if (!disposed) {
                effect.stopProcessing();
                effect.unload();
                disposed = true;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            close();
        }
    }

    @Override
    public int getNumberOfChannels() {
        return 1;
    }

    @Override
    public BitSet getChannels() {
        if (channels == null) {
            channels = new BitSet();
            channels.set(0);
        }
        return channels;
    }

    @Override
    public double getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getQuantization() {
        // Always reports 24-bit quantization, whatever the source format.
        return 24;
    }

    @Override
    public int getMaxChunkLength(int pluginOptimalChunkLength) {
        // Ignores the plugin's optimal length and returns the current chunk length.
        return chunkLength;
    }

    @Override
    public int getHostPreferredChunkLength() {
        return PREFERRED_CHUNK_LENGTH;
    }

    @Override
    public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
        if (pluginOptimalChunkLength < MIN_CHUNK_LENGTH || pluginOptimalChunkLength > MAX_CHUNK_LENGTH) chunkLength =
                        PREFERRED_CHUNK_LENGTH;
        else chunkLength = pluginOptimalChunkLength;
        return chunkLength;
    }

    @Override
    public long getLength() {
        return length;
    }

    /**
     * Returns the input length scaled by the time change of the filtering effects, rounded.
     **/
    public long getOutputLength() {
        // Rounded to the nearest sample, e.g. 1000 * 1.5 + 0.5 gives 1500.
        return (long) (length * lengthChange + .5);
    }

}
