package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Monitor;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Adapts an {@link IMultiChanPushEffect} multichannel push plugin into a {@link IPullEffect} multichannel pull plugin.
 * 
 */
public class McPullFromMcPush extends PluginToHostWrapper<IMultiChanPushEffect> implements IPullEffect, Runnable {
   private final IMultiChanAudioSink sink = new AudioSink();
   // constant variables..
   private int inputLength;
   private int maxBlockLength;
   private int queueCapacity;
   private int nbChans;
   private int headOutToSkip;
   private int tailInToPad;
   // synchronized variables..
   private FloatQueue[] queues; // audio inner buffering queues
   private final Object lock = new Monitor("McPullFromMcPush");
   private IMultiChanAudioSource source;
   private Thread puller;
   private volatile boolean stopped; // set by stopProcessing() to end the puller thread before the source is drained

   /**
    * Initializes the specified plugin
    * 
    * @see IPlugin#init(IPlugin, IMtContext, Properties)
    */
   public void init(final IPlugin baseTarget, final IPlugin processingTarget, final IMtContext mtContext, final Properties properties) {
      super.init(baseTarget, (IMultiChanPushEffect) processingTarget, IPullEffect.class, mtContext, properties);
   }

   /**
    * @see IProcessor#startProcessing(IProcessingInfo);
    */
   public void startProcessing(final IProcessingInfo info) {
      super.startProcessing(info);

      nbChans = info.getNumberOfChannels();
      queues = null;
      source = null;

      inputLength = this.getActualChunkLength(); // disregarding Host's specified length has it is variable, not fixed as for this plugin
      maxBlockLength = this.getActualMaxChunkLength(info);
      queueCapacity = maxBlockLength * 2; // 2*blockLength should be enough..
      headOutToSkip = super.getLatency(IoDirection.OUTPUT);
      tailInToPad = super.getLatency(IoDirection.INPUT);
      stopped = false;
      puller = new Thread(this);
      puller.setName(this.getName() + "-Puller");
      puller.start();
   }

   public boolean canWriteFasterThanRead() {
      return this.processingTarget.canWriteFasterThanRead();
   }

   /**
    * @throws IllegalArgumentException if the given length is greater than the maximum length specified when {@link #startProcessing(IProcessingInfo)} was called.
    * 
    * @see IProcessor#process(float[][], int)
    */
   public int process(final IMultiChanAudioSource source, final float[][] output) {
      this.beginIfWorth();
      if (output[0].length > maxBlockLength) {
         throw new IllegalArgumentException("Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
      }
      int amount;

      // read the samples produced by the puller thread from the queues
      synchronized (this.lock) {
         this.source = source;
         if (this.queues == null) { // first call: create the queues and wake up the puller thread
            this.queues = new FloatQueue[this.nbChans];
            for (int chan = 0; chan < this.nbChans; chan++) {
               this.queues[chan] = new FloatQueue(this.queueCapacity);
            }
            this.lock.notify();
         }
         while ((this.queues[0].getSize() < output[0].length) && (this.puller != null)) {
            this.waitLock();
         }
         amount = this.puller != null ? output[0].length : Math.min(output[0].length, this.queues[0].getSize());
         if (amount > 0) {
            for (int chan = 0; chan < this.nbChans; chan++) {
               this.queues[chan].popArray(output[chan], 0, amount);
            }
            this.lock.notify();
         }
      }

      return amount;
   }

   /**
    * @see IProcessor#stopProcessing()
    */
   public void stopProcessing() {
      synchronized (lock) { // the puller thread ends before the effect is stopped and the queues released
         stopped = true;
         lock.notify();
         while (puller != null) {
            waitLock();
         }
      }
      super.stopProcessing();
      // clean temp stuff
      this.queues = null;
      this.source = null;
      this.puller = null;
   }

   /**
    * task for running processingTarget IMultiChanPushEffect plugin
    */
   public void run() {
      synchronized (lock) { // wait for the first call to process()
         while (this.queues == null && !this.stopped) {
            this.waitLock();
         }
      }
      assert this.stopped || this.source != null;
      boolean eof = false;
      boolean lastBuffer = false;
      final float[][] buffer = new float[this.nbChans][this.inputLength];

      while (!lastBuffer && !this.stopped) {
         int amount = eof ? 0 : this.source.readSamples(buffer);

         // prepare buffer for pushing into it
         final float[][] input = this.wrapInput(buffer);
         // so, the pushing part...
         if (amount < buffer[0].length) { // Host pause, or stop, or reaching end of file
            eof = true;
            if (this.tailInToPad > 0) { // adding zeros to pad all input
               final int padAmount = Math.min(this.tailInToPad, buffer[0].length - amount);
               this.tailInToPad -= padAmount;
               for (int chan = 0; chan < this.nbChans; chan++) {
                  Arrays.fill(input[chan], amount, buffer[chan].length, 0F);
               }
               amount += padAmount;
               if (amount < buffer[0].length) { // finished
                  lastBuffer = true;
               }
            }
            else { // finished
               lastBuffer = true;
            }
         }

         this.processingTarget.process(input, amount, this.sink);
         super.processed(amount);
      }

      synchronized (lock) {
         this.puller = null;
         this.lock.notify();
      }
   }

   /**
    * Audio sink passed to the multichannel push plugin, in order to fill the queues read by the host's process call
    * 
    * @see ch.tachyon.tunnel.common.IMultiChanAudioSink
    */
   class AudioSink implements IMultiChanAudioSink {

      /**
       * @see ch.tachyon.tunnel.common.IMultiChanAudioSink#writeSamples(float[][])
       */
      public void writeSamples(final float[][] samples) {
         assert isSane(samples, false);
         int offset = 0;
         // split received samples into maxBlockLength valued samples...
         while (offset < samples[0].length) {
            final int amount = Math.min(samples[0].length - offset, maxBlockLength);
            synchronized (lock) {
               if (headOutToSkip >= amount) { // we reach no data yet that are useful for output.
                  headOutToSkip = headOutToSkip - amount; // So we let them pass into the void.. with no shame!
               }
               else if (headOutToSkip > 0) { // Are we on the last packet of the block to skip?
                  final float[][] head = new float[nbChans][amount - headOutToSkip];
                  for (int chan = 0; chan < nbChans; chan++) {
                     System.arraycopy(samples[chan], offset + headOutToSkip, head[chan], 0, head[0].length);
                  }
                  push(head, 0, head[0].length);
                  headOutToSkip = 0;
               }
               else { // regular case
                  push(samples, offset, amount);
               }
               lock.notify();
               offset += amount;
            }
         }
      }

      /**
       * Pushes the given data into the queues, in synchronizing wth the host call to process method.
       * 
       * @param data the data to push.
       * @param offset the offset in the data array
       * @param length the number of consecutives entries to push.
       */
      private void push(final float[][] data, final int offset, final int length) {
         while (queues[0].getSize() + length > queueCapacity) { // Wait available room
            if (stopped) { // nobody will drain the queues any more: what the effect still writes is dropped
               return;
            }
            waitLock();
         }
         for (int chan = 0; chan < nbChans; chan++) {
            queues[chan].pushArray(data[chan], offset, length); // Fill room
         }
      }

      /**
       * @see ch.tachyon.tunnel.common.IMultiChanAudioSink#close()
       */
      public void close() {
         // Nothing to close really...
      }
   }

   void waitLock() {
      try {
         this.lock.wait();
      } catch (InterruptedException ex) {
         Debug.warn(ex);
      }
   }
}
