/*
 * Presents a multi-channel in-place effect plugin to the host as a pull effect: on each process
 * call it reads input from the host's source into the output array and then processes that array
 * in place. It also acts as the source for that reading, so it can append zero padding at the end
 * of the input. Latency is hidden from the host by processing and discarding the first output
 * samples and by padding the input tail with as many zeros as the input latency. A rebufferizer
 * adapts buffer lengths, and its latency joins both counts.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Wraps a {@link IMultiChanEffect} plugin as a
 * {@link IPullEffect}.
 */
public class McPullFromMcEffect extends PluginToHostWrapper<IMultiChanEffect> implements IPullEffect,
        IMultiChanAudioSource {

    /**
     * Null when no rebuffering is needed.
     */
    private McRebufferizer rebufferizer;

    /**
     * Host source of the current process call; getAudioFormat and close use it, so they work only
     * after the first process call.
     */
    private IMultiChanAudioSource curSource;

    /**
     * Only set when rebuffering is used; without it no latency exists, so the skip loop that reads
     * this never runs.
     */
    private int maxChunkSize;

    /** The number of leading output samples to discard to compensate the latency. */
    private int headOutToSkip;

    /** The number of padding samples to add to the end of the input to follow the latency rules. */
    private int tailInToPad;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IMultiChanEffect) processingTarget, IPullEffect.class, mtContext, properties);
    }

    @Override
    public boolean canWriteFasterThanRead() {
        // Always false for this wrapper.
        return false;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);

        if (needsRebuffering()) {
            maxChunkSize = getActualMaxChunkLength(info);
            rebufferizer =
                    new McRebufferizer(info.getNumberOfChannels(), maxChunkSize, getActualChunkLength());
        } else {
            rebufferizer = null;
        }

        // Computed after the rebufferizer is chosen so its latency is included.
        headOutToSkip = getFullLatency(IoDirection.OUTPUT);
        tailInToPad = getFullLatency(IoDirection.INPUT);
    }

    @Override
    protected boolean needsRebuffering() {
        // Any plugin latency forces rebuffering, so maxChunkSize is set whenever headOutToSkip is
        // positive.
        return super.needsRebuffering()
                || super.getLatency(IoDirection.INPUT) > 0 || super.getLatency(IoDirection.OUTPUT) > 0;
    }

    private int getFullLatency(IoDirection ioDirection) {
        if (rebufferizer == null) {
            return super.getLatency(ioDirection);
        } else {
            return super.getLatency(ioDirection) + rebufferizer.getLatency();
        }
    }

    @Override
    public int process(IMultiChanAudioSource source, float[][] output) {
        beginIfWorth();

        curSource = source;

        // Skip any necessary headOut samples.
        while (headOutToSkip > 0) {
            // With headOutToSkip 1000 and maxChunkSize 512, two throwaway blocks of 512 and 488
            // samples are read and processed, and their output is dropped.
            int amount = Math.min(headOutToSkip, maxChunkSize);
            float[][] temp = new float[output.length][amount];
            readSamples(temp);
            process0(temp);
            headOutToSkip -= amount;
        }

        // Actually process.
        int count = readSamples(output);
        process0(output);

        super.processed(count);

        return count;
    }

    protected void process0(float[][] output) {
        // Output holds the freshly read input and is replaced in place by processed samples,
        // delayed by the rebufferizer latency when one is used.
        if (rebufferizer != null) {
            rebufferizer.submitVariable(output);
            for (float[][] fixed = rebufferizer.retrieveFixed(); fixed != null; fixed = rebufferizer.retrieveFixed()) {
                processingTarget.process(fixed);
                rebufferizer.submitFixed(fixed);
            }
            rebufferizer.retrieveVariable(output);
        } else {
            processingTarget.process(output);
        }
    }

    @Override
    public int readSamples(float[][] target) {
        int result = curSource.readSamples(target);

        // Add extra zeros as needed to fill the buffer at the end.
        if (result < target[0].length && tailInToPad > 0) {
            int amount = Math.min(target[0].length - result, tailInToPad);
            for (int i = 0; i < target.length; i++) {
                Arrays.fill(target[i], result, result + amount, 0f);
            }
            tailInToPad -= amount;
            result += amount;
        }

        return result;
    }

    @Override
    public AudioStreamFormat getAudioFormat() {
        return curSource.getAudioFormat();
    }

    @Override
    public void close() {
        curSource.close();
    }

}
