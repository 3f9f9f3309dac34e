/*
 * Lets the host push audio through a simple in-place effect plugin and forwards the result to the
 * host's sink. When the host passes a partial buffer, the end of the stream, process() appends the
 * remaining input-latency tail as zeros. process0() runs the plugin, through a Rebufferizer when
 * fixed chunk lengths or any latency require it. writeSamples() drops the output-latency head
 * before handing samples to the sink of the latest process() call. startProcessing() must run
 * first, since it sets up the rebufferizer and both latency counters.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

public class ScPushFromScEffect extends PluginToHostWrapper<ISimpleEffect> implements ISingleChanPushEffect, ISingleChanAudioSink {
  
  private Rebufferizer rebufferizer = null;
  private ISingleChanAudioSink curSink;
  private int maxChunkSize;
  private int headOutToSkip;
  private int tailInToPad;

  
  public void init(final IPlugin baseTarget, final IPlugin processingTarget, final IMtContext mtContext, final Properties properties) {
    super.init(baseTarget, (ISimpleEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
  }
  
  
  public boolean canWriteFasterThanRead() {
    return false;
  }
  
  
  public void startProcessing(final IProcessingInfo info) {
    super.startProcessing(info);
    this.maxChunkSize = super.getActualMaxChunkLength(info);
    // The rebufferizer turns host blocks of up to maxChunkSize into the plugin's fixed chunk
    // length; it is created before the counters below, because its own latency is added to both.
    if(this.needsRebuffering()) {
      final int chunkSize = super.getActualChunkLength();
      this.rebufferizer = new Rebufferizer(maxChunkSize, chunkSize);
    }
    else {
      this.rebufferizer = null;
    }
    this.headOutToSkip = this.getFullLatency(IoDirection.OUTPUT);
    this.tailInToPad = this.getFullLatency(IoDirection.INPUT);
  }
  
  
  protected boolean needsRebuffering() {
    if(super.needsRebuffering()) {
      return true;
    }
    // Any nonzero plugin latency also turns rebuffering on, even when the base class would not.
    if (super.getLatency(IoDirection.INPUT) > 0 ||
      super.getLatency(IoDirection.OUTPUT) > 0) {
      return true;
    }
    return false;
  }
  
  
  private int getFullLatency(final IoDirection ioDirection) {
    if(this.rebufferizer == null) {
      return super.getLatency(ioDirection);
    }
    else {
      return super.getLatency(ioDirection) + this.rebufferizer.getLatency();
    }
  }
  
  
  public void process(float[] input, final int length, final ISingleChanAudioSink sink) {
    super.beginIfWorth();
    assert(super.isSane(input, true));
    if(length > this.maxChunkSize) {
      throw new IllegalArgumentException("Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
    }
    input = super.wrapInput(input);
    this.curSink = sink;
    if (input.length != length) {
      // partial buffer: append the input tail padding
      
      // create the buffer
      int amount = Math.min(maxChunkSize, length + this.tailInToPad);
      float[] temp = new float[amount];
      // we zero implicitly
      System.arraycopy(input, 0, temp, 0, Math.min(length, amount));
      this.process0(temp, amount);
      this.tailInToPad -= (amount - length);
      
      // flush out more buffers if needed
      while(this.tailInToPad > 0) {
        amount = Math.min(this.maxChunkSize, this.tailInToPad);
        temp = new float[amount];
        // we zero implicitly
        this.process0(temp, amount);
        this.tailInToPad -= amount;
      }
    }
    else {
      this.process0(input, length);
    }
  }

  
  private void process0(float[] input, final int length) {
    if(this.rebufferizer != null) {
      float[] data;
      if(input.length == length) {
        data = input;
      }
      else {
        data = new float[length];
        System.arraycopy(input, 0, data, 0, length);
      }
      // Each fixed chunk the rebufferizer has ready is processed in place and handed back;
      // retrieveVariable() then fills data with processed samples, which are passed on.
      this.rebufferizer.submitVariable(data);
      float[] fixed = this.rebufferizer.retrieveFixed();
      while(fixed != null) {
        this.processingTarget.process(fixed);
        this.rebufferizer.submitFixed(fixed);
        fixed = this.rebufferizer.retrieveFixed();
      }
      this.rebufferizer.retrieveVariable(data);
      this.writeSamples(data);
    }
    else {
      // Without a rebufferizer the plugin sees the whole array, so the part past length is zeroed
      // before processing and only length samples are passed on.
      if (length < input.length) {
        Arrays.fill(input, length, input.length, 0f);
      }
      this.processingTarget.process(input);
      if (length == input.length) {
        this.writeSamples(input);
      }
      else {
        final float[] temp = new float[length];
        System.arraycopy(input, 0, temp, 0, length);
        this.writeSamples(temp);
      }
    }
    super.processed(length);
  }
  

  /**
   * Sink side of this wrapper: the first headOutToSkip samples, counted across calls, are dropped.
   * With 300 left, a 256-sample array is dropped whole, and 44 are cut from the next array.
   */
  public void writeSamples(final float[] samples) {
    assert(super.isSane(samples, false));
    if(this.headOutToSkip >= samples.length) {
      // skip the whole array
      this.headOutToSkip -= samples.length;
    }
    else if(this.headOutToSkip > 0) {
      final float[] temp = new float[samples.length - this.headOutToSkip];
      System.arraycopy(samples, this.headOutToSkip, temp, 0, temp.length);
      this.curSink.writeSamples(temp);
      this.headOutToSkip = 0;
    }
    else {
      this.curSink.writeSamples(samples);
    }
  }

  
  public void close() {
    this.curSink.close();
  }
}
