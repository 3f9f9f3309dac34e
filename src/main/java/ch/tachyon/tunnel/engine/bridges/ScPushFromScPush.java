package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Bridge that exposes an {@link IPushEffect} target
 * as an {@link ISingleChanPushEffect} implementation, while taking care of
 * that target's latency.
 * <p>The head samples produced by the target are skipped according to its output latency.
 * <p>When the end of the stream is reached, the bridge will continue feeding the plugin
 * with zeros until all of the latency has been consumed.
 */
public class ScPushFromScPush extends
	PluginToHostWrapper<IPushEffect> implements ISingleChanPushEffect,
	ISingleChanAudioSink {

    private ISingleChanAudioSink curSink; // Set during the call to {@link #process}
    private Rebufferizer rebufferizer = null;
    private int queued; // Samples queued in the rebufferizer. Set during call to {@link #process}
    private int headOutToSkip; // Head samples of the target to skip
    private int tailInToPad; // Tail samples fed to the target which were not received from the caller, and therefore need to be padded
    
    private int maxInputLength; // Maximum length accepted by process()
    
    private boolean lastChunkReceived;

    @Override
    public void init(final IPlugin baseTarget,
	    final IPlugin processingTarget, IMtContext mtContext, Properties properties) {
	super.init(baseTarget, (IPushEffect)processingTarget, ISingleChanPushEffect.class, mtContext, properties);
    }

    public boolean canWriteFasterThanRead() {
	return this.processingTarget.canWriteFasterThanRead();
    }

    public void startProcessing(IProcessingInfo info) {
	super.startProcessing(info);
	this.headOutToSkip = super.getLatency(IoDirection.OUTPUT);
	this.tailInToPad = super.getLatency(IoDirection.INPUT);
	// Set the target chunk length
	info.negociateFixedChunkLength(super.getActualChunkLength());
	this.maxInputLength = super.getActualMaxChunkLength(info);
	if (super.needsRebuffering()) {
	    this.rebufferizer = new Rebufferizer(maxInputLength, super
		    .getActualChunkLength());
	} else {
	    this.rebufferizer = null;
	}
	this.queued = 0;
	this.lastChunkReceived = false;
    }

    public void process(float[] input, int length, ISingleChanAudioSink sink) {
	beginIfWorth();
	assert super.isSane(input, true);
	if (length > maxInputLength) {
	    throw new IllegalArgumentException(
		    "Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
	}
	if (lastChunkReceived) {
	    throw new IllegalArgumentException(
		    "process() was already invoked with a length less than the array length, meaning that it was the last block. "
			    + "No further call to process() shall be done. Perhaps you mean to invoke stopProcessing() and startProcessing() to start a new audio chunk");
	}
	this.curSink = sink;
	int received = length; // Counted as processed: length itself drops to zero on the last chunk
	if (length != input.length) {
	    // Last chunk, call process until all the latency has been
	    // consumed (length + latency + queued).
	    this.lastChunkReceived = true;
	    int totalInputLength = length + tailInToPad + queued;
	    boolean eosForTarget = false;
	    while (totalInputLength > 0) {
		// Pad the rest of the input buffer with zeros.
		Arrays.fill(input, length, input.length, 0);
		if (rebufferizer == null) {
		    input = super.wrapInput(input);
		    int targetLength = Math.min(totalInputLength, input.length);
		    if (targetLength < input.length) {
			// Target buffer is not full: the target sees the end of stream
			eosForTarget = true;
		    }
		    this.processingTarget.process(input, targetLength, this);
		    // Length was only fed with nonzero samples only, so upper bound at zero.
		    length = Math.max(0, length - targetLength);
		    totalInputLength -= targetLength;
		} else {
		    this.rebufferizer.submitVariable(input);
		    length = 0; // The whole input is queued now, so a later round submits zeros only
		    float[] rebuf = this.rebufferizer.retrieveFixed();
		    while (rebuf != null && totalInputLength > 0) {
			rebuf = super.wrapInput(rebuf);
			int targetLength = Math.min(totalInputLength, rebuf.length);
			if (targetLength < rebuf.length) {
			    // Target buffer is not full: the target sees the end of stream
			    eosForTarget = true;
			}
			this.processingTarget.process(rebuf, targetLength, this);
			rebuf = this.rebufferizer.retrieveFixed();
			// Length was only fed with nonzero samples only, so upper bound at zero.
			length = Math.max(0, length - targetLength);
			totalInputLength -= targetLength;
		    }
		}
	    }
	    if (!eosForTarget) {
		// All blocks sent so far were full, so notify the target of the end of stream
		// with an empty block.
		if( this.rebufferizer != null )
		    this.processingTarget.process(new float[this.rebufferizer.getTargetSize()], 0, this);
		else
		    this.processingTarget.process(new float[input.length], 0, this);
	    }
	    this.tailInToPad = 0; // Only pad the end of stream once !
	} else if (rebufferizer != null) {
	    this.rebufferizer.submitVariable(input);
	    this.queued += length;
	    for (float[] rebuf = this.rebufferizer.retrieveFixed(); rebuf != null; rebuf = this.rebufferizer.retrieveFixed()) {
		this.queued -= rebuf.length;
		rebuf = super.wrapInput(rebuf);
		this.processingTarget.process(rebuf, rebuf.length, this);
	    }
	} else {
	    input = super.wrapInput(input);
	    this.processingTarget.process(input, length, this);
	}
	super.processed(received);
    }

    public void stopProcessing() {
	super.stopProcessing();
	this.curSink = null;
    }
    
    public void writeSamples(float[] samples) {
	assert super.isSane(samples, false);
	int amount = samples.length;
	if (this.headOutToSkip >= amount) {
	    this.headOutToSkip -= amount;
	} else if (this.headOutToSkip > 0) {
	    float[] head = new float[amount - this.headOutToSkip];
	    System.arraycopy(samples, this.headOutToSkip, head, 0,
		    head.length);
	    curSink.writeSamples(head);
	    this.headOutToSkip = 0;
	} else {
	    curSink.writeSamples(samples);
	}
    }

    public void close() {
	// Do nothing
    }

}
