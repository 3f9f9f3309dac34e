package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Monitor;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Properties;

/**
 * Adapts an {@link IMultiChanPullEffect} multichannel pull plugin into a {@link IPushEffect} multichannel push plugin.
 * 
 */
public class McPushFromMcPull extends PluginToHostWrapper<IMultiChanPullEffect> implements IPushEffect, Runnable {
   private final IMultiChanAudioSource source = new AudioSource();
   private final Object lock = new Monitor("McPushFromMcPull");
   // constant variables
   private int nbChans;
   private int maxInputLength;
   private int outputLength;
   private int queueCapacity;
   private int headOutToSkip;
   private int tailInToPad;
   // synchronized variables
   private FloatQueue[] queues;
   private IMultiChanAudioSink sink;
   private Thread pusher;
   private long nbPushed;
   private long nbPolled;

   /**
    * Initializes the specified plugin
    * 
    * @see ch.tachyon.tunnel.plugin.IPlugin#init(IPlugin, IMtContext, Properties)
    */
   public void init(final IPlugin baseTarget, final IPlugin processingTarget, final IMtContext mtContext, final Properties properties) {
      super.init(baseTarget, (IMultiChanPullEffect) processingTarget, IPushEffect.class, mtContext, properties);
   }

   /**
    * @see IProcessor#startProcessing(IProcessingInfo);
    */
   public void startProcessing(final IProcessingInfo info) {
      super.startProcessing(info);

      nbChans = info.getNumberOfChannels();
      queues = null;
      sink = null;
      nbPushed = 0;
      nbPolled = 0;
      
      outputLength = this.getPreferredChunkLength();
      maxInputLength = info.getMaxChunkLength(outputLength);
      if (outputLength < 0) {
         outputLength = info.negociateFixedChunkLength(outputLength);
      }
      if (outputLength < 0) {
         outputLength = 8192; // Use it has a default parameter
      }
      queueCapacity = (maxInputLength + Math.max(outputLength, maxInputLength));
      headOutToSkip = super.getLatency(IoDirection.OUTPUT);
      tailInToPad = super.getLatency(IoDirection.INPUT);

      pusher = new Thread(this);
      pusher.setName(this.getName() + "-Pusher");
      pusher.start();
   }

   public boolean canWriteFasterThanRead() {
      return this.processingTarget.canWriteFasterThanRead();
   }

   /**
    * @throws IllegalArgumentException if the given length is greater than the maximum length specified when {@link #startProcessing(IProcessingInfo)} was called
    * @see IProcessor#process(float[][], int, IMultiChanAudioSink)
    */
   public void process(final float[][] samples, final int length, final IMultiChanAudioSink sink) {
      this.beginIfWorth();
      if (length > maxInputLength) {
         throw new IllegalArgumentException("Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
      }
      assert super.isSane(samples, true);
      // write samples into the queues
      synchronized (lock) {
         if (queues == null) {
            queues = new FloatQueue[nbChans];
            for (int chan = 0; chan < nbChans; chan++) {
               queues[chan] = new FloatQueue(queueCapacity);
            }
         }
         while (queues[0].getSize() + length > queueCapacity) { // Wait available room
            waitLock();
         }
         for (int chan = 0; chan < nbChans; chan++) {
            queues[chan].pushArray(samples[chan], length);
         }
         this.sink = sink;
         this.nbPushed += length;
         lock.notify();
      }

      if (length < samples[0].length) {
         this.finishProcessing(sink);
      }
   }

   /**
    * Finishes or aborts the data processing by the pusher thread, if any, by padding with zeros the input buffer until the output buffer has been fully reveiced
    * 
    * @param sink the sink of the current processing, used only when no process() call came before
    */
   private void finishProcessing(final IMultiChanAudioSink sink) {
      float[][] zero = new float[nbChans][Math.min(this.maxInputLength, this.outputLength)];
      synchronized (lock) {
         if (queues == null) { // stopped before any process() call: the pusher gets an empty stream into this sink
            queues = new FloatQueue[nbChans];
            for (int chan = 0; chan < nbChans; chan++) {
               queues[chan] = new FloatQueue(queueCapacity);
            }
            this.sink = sink;
         }
         while (pusher != null) {
            if (queues[0].getSize() + zero[0].length <= queueCapacity) { // Wait until available room
               for (int chan = 0; chan < nbChans; chan++) {
                  queues[chan].pushArray(zero[chan]); // Fill room with zeros to process tail
               }
               if (tailInToPad > 0) {
                  final int padAmount = Math.min(zero[0].length, tailInToPad);
                  nbPushed += padAmount;
                  tailInToPad -= padAmount;
               }
               lock.notify();
            }
            else {
               waitLock();
            }
         }
      }
   }

   /**
    * @see IProcessor#stopProcessing().
    */
   public void stopProcessing() {
      this.finishProcessing(new IMultiChanAudioSink() { // such a dummy sink writes nothing, but needed to able notification of finishProcessing()
               public void writeSamples(final float[][] samples) {}

               public void close() {}
            });
      super.stopProcessing();
      // clean temp stuff
      this.queues = null;
      this.sink = null;
      this.pusher = null;
   }

   /**
    * task run by the pusher thread that reads from source to process and push into sink
    */
   public void run() {
      synchronized (lock) { // wait for the first call to process(), which sets the sink, or to finishProcessing()
         while (sink == null) {
            waitLock();
         }
      }
      final float[][] buffer = new float[this.nbChans][this.outputLength];
      int count;
      do {
         count = processingTarget.process(this.source, buffer);
         if (count == buffer[0].length) {
            writeSamples(this.sink, buffer);
         }
         else if (count > 0) {
            float[][] temp = new float[nbChans][count];
            for (int chan = 0; chan < nbChans; chan++) {
               System.arraycopy(buffer[chan], 0, temp[chan], 0, count);
            }
            writeSamples(this.sink, temp);
         }
      } while (count >= buffer[0].length);
      synchronized (lock) {
         this.pusher = null;
         this.lock.notify();
      }
   }

   /**
    * Receives samples from the process method of a pull plugin.
    * <ol>
    * <li>strips away the head if needed</li>
    * <li>push data into the sink</li>
    * </ol>
    * 
    * @param sink the offered sink
    * @param samples the samples to process
    */
   public void writeSamples(final IMultiChanAudioSink sink, float[][] samples) {
      assert super.isSane(samples, false);
      final int amount = samples[0].length;
      if (this.headOutToSkip >= amount) { // we reach no data yet that are useful for output 
         this.headOutToSkip = this.headOutToSkip - amount; // So we let them pass into the void.. with no shame!
         return;
      }
      else if (this.headOutToSkip > 0) { // Are we on the last packet of the block..
         float[][] head = new float[nbChans][amount - this.headOutToSkip];
         for (int chan = 0; chan < nbChans; chan++) {
            System.arraycopy(samples[chan], this.headOutToSkip, head[chan], 0, head[chan].length);
         }
         sink.writeSamples(head);
         this.headOutToSkip = 0;
         return;
      }
      sink.writeSamples(samples);
   }

   /**
    * Audio source to pass to <code>process(float[][], int, IMultiChanAudioSource)</code>, in order to commnicate thru the pull plugin the data to process
    */
   class AudioSource implements IMultiChanAudioSource {

      public int readSamples(final float[][] target) {
         synchronized (lock) {
            int amount;
            int offset = 0;
            int remaining = target[0].length;
            while (remaining > 0) {
               amount = Math.min(maxInputLength, remaining);
               while (queues[0].getSize() < amount) {
                  waitLock();
               }
               for (int chan = 0; chan < nbChans; chan++) {
                  queues[chan].popArray(target[chan], offset, amount);
               }
               nbPolled += amount;
               lock.notify();
               remaining -= amount;
               offset += amount;
            }
            int result = target[0].length;
            if (nbPolled > nbPushed) {
               result = Math.max(0, result - (int) (nbPolled - nbPushed));
            }
            McPushFromMcPull.super.processed(result);
            return result;
         }
      }

      /**
       * @see ch.tachyon.tunnel.common.IMultiChanAudioSource#getAudioFormat()
       */
      public AudioStreamFormat getAudioFormat() {
         return ProcessingInfo.toAudioFormat(McPushFromMcPull.super.getHostInfo());
      }

      /**
       * @see ch.tachyon.tunnel.common.IMultiChanAudioSource#close()
       */
      public void close() {}
   }

   void waitLock() {
      try {
         this.lock.wait();
      } catch (InterruptedException ex) {
         Debug.warn(ex);
      }
   }
}
