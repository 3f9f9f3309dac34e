package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Adapts an {@link ISimpleEffect} single channel plugin into a {@link ISingleChanPullEffect} single channel pull plugin.
 * 
 */
public class ScPullFromScEffect extends PluginToHostWrapper<ISimpleEffect> implements ISingleChanPullEffect, ISingleChanAudioSource {
   // configuration variables
   private Rebufferizer rebufferizer = null;
   // runtime variables
   private ISingleChanAudioSource curSource;
   private int maxChunkSize;
   private int headOutToSkip;
   private int tailInToPad;

   /**
    * Initializes the specified plugin
    * 
    * @see IPlugin#init(IPlugin, IMtContext, Properties)
    */
   public void init(final IPlugin baseTarget, final IPlugin processingTarget, final IMtContext mtContext, final Properties properties) {
      super.init(baseTarget, (ISimpleEffect) processingTarget, ISingleChanPullEffect.class, mtContext, properties);
   }

   public boolean canWriteFasterThanRead() {
      return false;
   }

   /**
    * @see IProcessor#startProcessing(IProcessingInfo).
    */
   public void startProcessing(final IProcessingInfo info) {
      super.startProcessing(info);

      this.maxChunkSize = this.getActualMaxChunkLength(info);
      if (this.needsRebuffering()) {
         this.rebufferizer = new Rebufferizer(this.maxChunkSize, this.getActualChunkLength());
      }
      else {
         this.rebufferizer = null;
      }

      headOutToSkip = this.getFullLatency(IoDirection.OUTPUT);
      tailInToPad = this.getFullLatency(IoDirection.INPUT);
   }

   /**
    * Returns <code>true</code> only if such a single channel plugin has an input and/or output latency set to a value greater than 0, so that a rebuffering is is needed, or if the
    * plugin needs to be fixed length
    * 
    * @return <code>true</code> only if such a single channel plugin has an input and/or output latency set to a value greater than 0, so that a rebuffering is is needed or if the
    *         plugin needs to be fixed length
    * @see PluginToHostWrapper#needsRebuffering()
    */
   protected boolean needsRebuffering() {
      if (super.needsRebuffering()) {
         return true;
      }
      if (super.getLatency(IoDirection.INPUT) > 0 || super.getLatency(IoDirection.OUTPUT) > 0) {
         return true;
      }
      return false;
   }

   /**
    * Returns the latency of the plugin in the given direction, plus the rebufferizer latency if any.
    * 
    * @param ioDirection the IO direction in which it is needed to know the latency.
    * @return the full latency in the given direction.
    * @see IProcessor#getLatency(IoDirection)
    */
   private int getFullLatency(final IoDirection ioDirection) {
      if (this.rebufferizer == null) {
         return super.getLatency(ioDirection);
      }
      // else
      return super.getLatency(ioDirection) + this.rebufferizer.getLatency();
   }

   /**
    * @throws IllegalArgumentException if the given length is greater than the maximum length specified when {@link #startProcessing(IProcessingInfo)} was called
    * @see ISingleChanPullEffect#process(ISingleChanAudioSource, float[]).
    */
   public int process(final ISingleChanAudioSource source, final float[] output) {
      this.beginIfWorth();
      if (output.length > this.maxChunkSize) {
         throw new IllegalArgumentException("Host error: the given array length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
      }
      this.curSource = source;
      // -- throwing skipped buffer
      while (this.headOutToSkip > 0) {
         final int amount = Math.min(this.headOutToSkip, this.maxChunkSize);
         final float[] temp = new float[amount];
         this.readSamples(temp); // read until overflow
         this.process0(temp); // process
         this.headOutToSkip -= amount;
      }
      // -- processing the effect itselft!
      final int count = this.readSamples(output);
      this.process0(output);
      assert isSane(output, false);
      super.processed(count);
      return count;
   }

   /**
    * process the buffer on the processingTarget, taking into account the need of rebuffering if in context of a fixed length processingTarget.
    * 
    * @param output the buffer to process.
    */
   protected void process0(final float[] output) {
      if (this.rebufferizer != null) {
         this.rebufferizer.submitVariable(output);
         float[] fixed = this.rebufferizer.retrieveFixed();
         while (fixed != null) {
            this.processingTarget.process(fixed);
            this.rebufferizer.submitFixed(fixed);
            fixed = this.rebufferizer.retrieveFixed();
         }
         this.rebufferizer.retrieveVariable(output);
         return;
      }
      // else
      this.processingTarget.process(output);
   }

   /**
    * @see ISingleChanAudioSource#readSamples(float[])
    */
   public int readSamples(final float[] target) {
      int result = this.curSource.readSamples(target);
      if (result < target.length && tailInToPad > 0) {
         final int amount = Math.min(target.length - result, tailInToPad);
         Arrays.fill(target, result, result + amount, 0F);
         tailInToPad -= amount;
         result += amount;
      }
      assert isSane(target, true);
      return result;
   }

   /**
    * @see ISingleChanAudioSource#getAudioFormat();
    */
   public AudioStreamFormat getAudioFormat() {
      return ProcessingInfo.toAudioFormat(super.getHostInfo());
   }

   /**
    * @see ISingleChanAudioSource#close();
    */
   public void close() {
      this.curSource.close();
   }
}
