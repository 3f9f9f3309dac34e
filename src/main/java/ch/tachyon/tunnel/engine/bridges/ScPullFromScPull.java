/*
 * Adapts a pull-style effect plugin to the host's single-channel pull interface and hides the
 * plugin's latency. The host calls process(), which hands this object to the plugin as its audio
 * source. readSamples() then reads from the source of the latest process() call. Once that source
 * runs short, it appends zeros up to the plugin's input latency, so the delayed tail reaches the
 * output. The first output-latency samples are pulled once and thrown away. startProcessing() must
 * run before process(), since it picks the target the plugin is driven through and sets both
 * latency counters.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

public class ScPullFromScPull extends PluginToHostWrapper<IPullEffect> implements ISingleChanPullEffect,
    ISingleChanAudioSource {

  
  private IPullEffect wrappedTarget;
  private ISingleChanAudioSource curSource;
  private int headOutToSkip;
  private int tailInToPad;
  private int maxOutputLength;

  
  public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
    super.init(baseTarget, (IPullEffect) processingTarget, ISingleChanPullEffect.class, mtContext, properties);
  }
  
  
  /**
   * Picks the internal buffer length: the plugin's preferred chunk length if positive, else the
   * host's preferred length if positive, else DEFAULT_CHUNK_LENGTH.
   */
  private int getChunkLength(final IProcessingInfo info) {
    int result = this.getPreferredChunkLength();
    if(result > 0) {
      return result;
    }
    result = info.getHostPreferredChunkLength();
    if(result > 0) {
      return result;
    }
    return DEFAULT_CHUNK_LENGTH;
  }
  
  
  @Override
  public void startProcessing(final IProcessingInfo info) {
    super.startProcessing(info);
    this.headOutToSkip = super.getLatency(IoDirection.OUTPUT);
    this.tailInToPad = super.getLatency(IoDirection.INPUT);
    this.maxOutputLength = super.getActualMaxChunkLength(info);
    // The buffering wrapper is also used whenever a head must be skipped, so the odd-sized skip
    // array in process() reaches the plugin as buffers of the chunk length.
    if (super.needsRebuffering() ||
        this.headOutToSkip > 0) {
      this.wrappedTarget = new IPullEffect() {
        private final float[] buffer;
        private int bufferIndex;
        private int bufferAvailable;

        {
          this.buffer = new float[getChunkLength(info)];
          // Starting the index at the end makes the first call fill the buffer from the plugin
          // before copying anything.
          this.bufferIndex = this.buffer.length;
        }

        public int process(final ISingleChanAudioSource source, final float[] output) {
          int outIndex = 0;
          int result = 0;
          while(outIndex < output.length) {
            if(this.bufferIndex >= this.buffer.length) {
              this.bufferAvailable = processingTarget.process(source, this.buffer);
              this.bufferIndex = 0;
            }
            int amount = Math.min(output.length - outIndex, this.buffer.length - this.bufferIndex);
            System.arraycopy(this.buffer, this.bufferIndex, output, outIndex, amount);
            // Counts only samples the plugin marked as valid. For example, with buffer 512, plugin
            // result 300, and a 256-long output copied from index 256, this adds min(256, 300 -
            // 256) = 44. Copies past the valid part add 0, though the samples are still written.
            result += Math.max(0, Math.min(amount, this.bufferAvailable - this.bufferIndex));
            outIndex += amount;
            this.bufferIndex += amount;
          }
          return result;
        }

        public boolean canWriteFasterThanRead() {
          return processingTarget.canWriteFasterThanRead();
        }
      };
    }
    else {
      this.wrappedTarget = this.processingTarget;
    }
  }
  
  
  public boolean canWriteFasterThanRead() {
    return this.processingTarget.canWriteFasterThanRead();
  }
  
  
  public int process(final ISingleChanAudioSource source, final float[] output) {
    super.beginIfWorth();
    if(output.length > this.maxOutputLength) {
      throw new IllegalArgumentException("Host error: the given array length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
    }
    int result;
    this.curSource = source;
    // Pulling into a throwaway array drops the first output-latency samples once; clearing the
    // counter lets later calls pull straight into output.
    if (this.headOutToSkip > 0) {
      final float[] temp = new float[this.headOutToSkip];
      this.wrappedTarget.process(this, temp);
      this.headOutToSkip = 0;
    }
    result = this.wrappedTarget.process(this, output);
    assert(super.isSane(output, false));
    return result;
  }
  
  
  public void stopProcessing() {
    super.stopProcessing();
    this.curSource = null;
    this.wrappedTarget = null;
  }

  
  public int readSamples(final float[] target) {
    int result = this.curSource.readSamples(target);
    // A short read marks the end of the host stream; zeros up to the remaining input latency are
    // appended and counted as read, so the plugin can flush its tail.
    if(result < target.length) {
      if(this.tailInToPad > 0) {
        final int amount = Math.min(target.length - result, this.tailInToPad);
        Arrays.fill(target, result, result + amount, 0f);
        this.tailInToPad -= amount;
        result += amount;
      }
    }
    assert(super.isSane(target, true));
    super.processed(result);
    return result;
  }
  
  
  public AudioStreamFormat getAudioFormat() {
    return ProcessingInfo.toAudioFormat(super.getHostInfo());
  }
  
  public void close() {
    this.curSource.close();
  }
}
