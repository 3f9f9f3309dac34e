package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Adapts an {@link IMultiChanEffect} multichannel plugin into a {@link IPushEffect} multichannel push plugin.
 * <p>
 * We use here the peudo-push way to work of the wrapper exploiting the fact that the process way is already a push way, with an incoming buffer as input, and a given sink as output,
 * and calling inside it retrive the processed buffer from the {@link IMultiChanEffect} process() call, and push it to the sink.
 * 
 */
public class McPushFromMcEffect extends PluginToHostWrapper<IMultiChanEffect> implements IPushEffect, IMultiChanAudioSink {
   // configuration variables
   private McRebufferizer rebufferizer = null;
   // runtime variables
   private IMultiChanAudioSink curSink;
   private int nbChans;
   private int maxChunkSize;
   private int headOutToSkip;
   private int tailInToPad;

   /**
    * Initializes the specified plugin
    * 
    * @see IPlugin#init(IPlugin, IPlugin, IMtContext, Properties)
    */
   public void init(final IPlugin baseTarget, final IPlugin processingTarget, final IMtContext mtContext, final Properties properties) {
      super.init(baseTarget, (IMultiChanEffect) processingTarget, IPushEffect.class, mtContext, properties);
   }

   public boolean canWriteFasterThanRead() {
      return false;
   }

   /**
    * @see IProcessor#startProcessing(IProcessingInfo).
    */
   public void startProcessing(final IProcessingInfo info) {
      super.startProcessing(info);

      nbChans = info.getNumberOfChannels();
      this.maxChunkSize = this.getActualMaxChunkLength(info);
      if (this.needsRebuffering()) {
         final int chunkSize = this.getActualChunkLength();
         this.rebufferizer = new McRebufferizer(nbChans, this.maxChunkSize, chunkSize);
      }
      else {
         this.rebufferizer = null;
      }
      headOutToSkip = this.getFullLatency(IoDirection.OUTPUT);
      tailInToPad = this.getFullLatency(IoDirection.INPUT);
   }

   /**
    * Returns <code>true</code> if the superclass requires rebuffering, or if such a multichannel plugin has an input and/or output latency set to a value greater than 0.
    * 
    * @return <code>true</code> if the superclass requires rebuffering, or if such a multichannel plugin has an input and/or output latency set to a value greater than 0.
    * @see PluginToHostWrapper#needsRebuffering()
    */
   protected boolean needsRebuffering() {
      if (super.needsRebuffering()) {
         return true;
      }
      if (super.getLatency(IoDirection.INPUT) > 0 || super.getLatency(IoDirection.OUTPUT) > 0) {
         return true;
      }
      else {
         return false;
      }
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
    * @throws IllegalArgumentException if the given length is greater than the maximum length specified when {@link #startProcessing(IProcessingInfo)} was called.
    * 
    * @see IProcessor#process(float[][], int).
    */
   public void process(float[][] input, int length, final IMultiChanAudioSink sink) {
      this.beginIfWorth();
      assert (input.length == this.nbChans) : "Illegal number of channels";
      assert isSane(input, true);
      if (length > this.maxChunkSize) {
         throw new IllegalArgumentException("Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
      }
      input = super.wrapInput(input);
      this.curSink = sink;

      if (input[0].length != length) { // last buffer: pad the input tail with zeros
         int amount = Math.min(this.maxChunkSize, length + this.tailInToPad);
         float[][] temp = new float[this.nbChans][amount];
         for (int chan = 0; chan < nbChans; chan++) {
            System.arraycopy(input[chan], 0, temp[chan], 0, Math.min(length, amount));
         }
         this.process0(temp, amount);
         this.tailInToPad -= amount - length;

         while (this.tailInToPad > 0) {
            amount = Math.min(this.maxChunkSize, this.tailInToPad);
            temp = new float[this.nbChans][amount];
            this.process0(temp, amount);
            this.tailInToPad -= amount;
         }
      }
      else { // ok, nothing to prepare
         this.process0(input, length);
      }
   }
   
   private void process0(float[][] input, int length) {
      if (this.rebufferizer != null) {
         float[][] data;
         
         if (input[0].length != length) { // copy only the valid part of the buffer
            data = new float[this.nbChans][length];
            for (int chan = 0; chan < this.nbChans; chan++) {
               System.arraycopy(input[chan], 0, data[chan], 0, length);
            }
         }
         else {
            data = input; // nothing to size to it
         }
         
         this.rebufferizer.submitVariable(data);
         
         float[][] fixed = this.rebufferizer.retrieveFixed();
         while (fixed != null) {
            this.processingTarget.process(fixed);
            this.rebufferizer.submitFixed(fixed);
            fixed = this.rebufferizer.retrieveFixed();
         }

         this.rebufferizer.retrieveVariable(data);
         this.writeSamples(data);
      }
      else {
         if (length < input[0].length) { // renormalizing the buffer
            for (int chan = 0; chan < nbChans; chan++) {
                Arrays.fill(input[chan], length, input[chan].length, 0F);
            }
        }
        this.processingTarget.process(input);
        // remade a buffer for transmission if needed
        if (length != input[0].length) {
           float[][]temp = new float[nbChans][length];
           for (int chan = 0; chan < nbChans; chan++) {
              System.arraycopy(input[chan], 0, temp[chan], 0, length);
           }
           this.writeSamples(temp);
        } else {
           this.writeSamples(input);
        }
      }
      super.processed(length);
   }

   /**
    * @see ch.tachyon.tunnel.common.IMultiChanAudioSink#writeSamples(float[][]);
    */
   public void writeSamples(final float[][] samples) {
      assert super.isSane(samples, false);
      if (this.headOutToSkip >= samples[0].length) { // we reach no data yet that are useful for output.
         this.headOutToSkip -= samples[0].length; // So we let them pass into the void.. with no shame!
         return;
      }
      else if (this.headOutToSkip > 0) { // Are we on the last packet of the block to skip?
         float[][] temp = new float[nbChans][samples[0].length - this.headOutToSkip];
         for (int chan = 0; chan < nbChans; chan++) {
            System.arraycopy(samples[chan], this.headOutToSkip, temp[chan], 0, temp[chan].length);
         }
         this.curSink.writeSamples(temp);
         this.headOutToSkip = 0;
         return;
      }
      // else regular case
      this.curSink.writeSamples(samples);
   }

   /**
    * @see ch.tachyon.tunnel.common.IMultiChanAudioSink#close();
    */
   public void close() {
      this.curSink.close();
   }
}
