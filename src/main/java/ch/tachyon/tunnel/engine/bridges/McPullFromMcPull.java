/*
 * Presents a multi-channel pull effect plugin, which reads its own input, to the host as a pull
 * effect. The plugin always reads through this object, so input latency is met by zero padding
 * after the host source runs dry, and output latency by pulling and discarding the first output
 * samples once. When buffer lengths differ or output must be skipped, an inner adapter pulls fixed
 * chunks from the plugin into a local buffer and copies them into output arrays of any length.
 * Processed samples are counted on the read side, in readSamples.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Wraps a {@link IMultiChanPullEffect} plugin as a
 * {@link IPullEffect}.
 */
public class McPullFromMcPull extends PluginToHostWrapper<IMultiChanPullEffect> implements IPullEffect,
        IMultiChanAudioSource {

    /**
     * Either the plugin itself or the chunk-buffering adapter built in startProcessing; process
     * always goes through this.
     */
    private IMultiChanPullEffect wrappedTarget;

    private IMultiChanAudioSource curSource;

    /** The number of leading output samples to discard to compensate the latency. */
    private int headOutToSkip;

    /** The number of padding samples to add to the end of the input to follow the latency rules. */
    private int tailInToPad;

    /**
     * Upper bound on output lengths accepted by process, taken from the processing info.
     */
    private int maxOutputLength;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IMultiChanPullEffect) processingTarget, IPullEffect.class, mtContext,
                properties);
    }

    /**
     * Prefers getPreferredChunkLength, then the host's preferred length, taking each only when it
     * is positive, and otherwise DEFAULT_CHUNK_LENGTH.
     */
    private int getChunkLength(IProcessingInfo info) {
        int result = getPreferredChunkLength();
        if (result > 0) {
            return result;
        }

        result = info.getHostPreferredChunkLength();
        if (result > 0) {
            return result;
        }

        // Default values.
        return DEFAULT_CHUNK_LENGTH;
    }

    @Override
    public void startProcessing(final IProcessingInfo info) {
        super.startProcessing(info);

        headOutToSkip = super.getLatency(IoDirection.OUTPUT);
        tailInToPad = super.getLatency(IoDirection.INPUT);

        maxOutputLength = getActualMaxChunkLength(info);

        // Output latency alone also needs the adapter, because the one-off skip block can be
        // longer than the plugin's chunk.
        if (!super.needsRebuffering() && headOutToSkip <= 0) {
            // No rebufferizing.
            wrappedTarget = processingTarget;
        } else {
            // With rebufferizing.
            wrappedTarget = new IMultiChanPullEffect() {

                private float[][] buffer;
                private int bufferIndex;
                private int bufferAvailable;

                @Override
                public int process(IMultiChanAudioSource source, float[][] output) {
                    if (buffer == null) {
                        // Allocated on first use, sized by the channel count of the first output
                        // array.
                        buffer = new float[output.length][getChunkLength(info)];
                        // Setting the index to the end makes the first loop pass refill.
                        bufferIndex = buffer[0].length; // Initializing to require a refill
                    }

                    int outIndex = 0;
                    int result = 0;
                    while (outIndex < output[0].length) {
                        // Refills the buffer (rarely).
                        if (bufferIndex >= buffer[0].length) {
                            // The plugin may return fewer valid samples than the buffer holds near
                            // the end of the stream.
                            bufferAvailable = processingTarget.process(source, buffer);
                            bufferIndex = 0;
                        }

                        // Copies the localy rebufferized values into the final buffer.
                        int amount = Math.min(output[0].length - outIndex, buffer[0].length - bufferIndex);
                        for (int i = 0; i < output.length; i++) {
                            System.arraycopy(buffer[i], bufferIndex, output[i], outIndex, amount);
                        }
                        // Only valid samples are counted: with bufferAvailable 200, bufferIndex
                        // 150 and amount 100, 50 are counted, and none once bufferIndex reaches
                        // 200.
                        result += Math.max(0, Math.min(amount, bufferAvailable - bufferIndex));

                        outIndex += amount;
                        bufferIndex += amount;
                    }

                    return result;
                }

                @Override
                public boolean canWriteFasterThanRead() {
                    return processingTarget.canWriteFasterThanRead();
                }
            };
        }
    }

    @Override
    public boolean canWriteFasterThanRead() {
        return processingTarget.canWriteFasterThanRead();
    }

    @Override
    public int process(IMultiChanAudioSource source, float[][] output) {
        beginIfWorth();

        // Host output arrays longer than the limit from startProcessing are rejected before any
        // reading happens.
        if (output[0].length > maxOutputLength) {
            throw new IllegalArgumentException("Host error: the given array length is greater than the maximum "
                    + "length specified by the IProcessingInfo object passed to startProcessing()");
        }

        curSource = source;

        // Skip any necessary headOut samples.
        if (headOutToSkip > 0) {
            // One throwaway block covering the whole output latency is pulled through the plugin
            // before the first real output.
            float[][] temp = new float[output.length][headOutToSkip];
            wrappedTarget.process(this, temp);
            headOutToSkip = 0;
        }

        // The plugin reads from this object, not directly from source, so padding and sample
        // counting in readSamples apply.
        int result = wrappedTarget.process(this, output);
        assert isSane(output, false);
        return result;
    }

    @Override
    public int readSamples(float[][] target) {

        // Called by the plugin, or the adapter, while process runs, using the source stored by
        // process.
        int result = curSource.readSamples(target);

        // Add extra zeros as needed to fill the buffer at the end.
        if (result < target[0].length && tailInToPad > 0) {

            // The number of zeros is limited by both the free space in target and the remaining
            // padding, so padding ends after exactly the input latency.
            int amount = Math.min(target[0].length - result, tailInToPad);
            for (int chan = 0; chan < target.length; chan++) {
                Arrays.fill(target[chan], result, result + amount, 0f);
            }
            tailInToPad -= amount;
            result += amount;
        }

        assert isSane(target, true);
        // Counts samples as they are read, including padding.
        super.processed(result);

        return result;
    }

    @Override
    public AudioStreamFormat getAudioFormat() {
        // Depends on curSource, so valid only after the first process call.
        return curSource.getAudioFormat();
    }

    @Override
    public void close() {
        curSource.close();
    }

}
