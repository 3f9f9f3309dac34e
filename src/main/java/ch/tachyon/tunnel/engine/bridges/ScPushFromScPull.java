/*
 * Lets the host push audio into a pull-style effect plugin by running the plugin on a separate
 * pusher thread. process() puts the host's samples into a queue guarded by a shared lock and
 * records the sink. The thread runs the plugin, which reads that queue through AudioSource, and
 * writes each output buffer to the recorded sink after dropping the output-latency head. A partial
 * host buffer, or stopProcessing(), calls finishProcessing(), which feeds zeros until the thread
 * ends. nbPushed and nbPolled let AudioSource report where the real stream and its latency tail
 * stop.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Monitor;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Properties;

public class ScPushFromScPull extends PluginToHostWrapper<IPullEffect> implements ISingleChanPushEffect, Runnable {
  
  
  private final ISingleChanAudioSource source = new AudioSource();
  private final Object lock = new Monitor("ScPushFromScPull");
  
  private int maxInputLength;
  private int outputLength;
  private int queueCapacity;
  private int headOutToSkip;
  private int tailInToPad;
  
  private FloatQueue queue;
  private ISingleChanAudioSink sink;
  
  private Thread pusher;
  
  private long nbPushed;
  private long nbPolled;

  
  public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
    super.init(baseTarget, (IPullEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
  }
  
  
  public void startProcessing(final IProcessingInfo info) {
    super.startProcessing(info);
    this.queue = null;
    this.sink = null;
    this.nbPushed = 0;
    this.nbPolled = 0;

    this.outputLength = super.getPreferredChunkLength();

    this.maxInputLength = info.getMaxChunkLength(this.outputLength);

    // Output length is the plugin's preferred chunk length, else one negotiated with the host,
    // else 0x2000; the host's maximum block is asked for with the preferred value before these
    // fallbacks.
    if (this.outputLength < 0) {
      this.outputLength = info.negociateFixedChunkLength(this.outputLength);
    }
    if (this.outputLength < 0) {
      this.outputLength = 0x2000;
    }
    // For example, maxInputLength 4096 and outputLength 8192 give 4096 + 8192 = 12288, so a full
    // host block fits beside max(outputLength, maxInputLength) queued samples.
    this.queueCapacity = this.maxInputLength + // max
        Math.max(this.outputLength, this.maxInputLength);   // best

    this.headOutToSkip = super.getLatency(IoDirection.OUTPUT);
    this.tailInToPad = super.getLatency(IoDirection.INPUT);
    
    this.pusher = new Thread(this);
    this.pusher.setName(getName() + "-Pusher");
    this.pusher.start();
  }
  
  
  public boolean canWriteFasterThanRead() {
    return this.processingTarget.canWriteFasterThanRead();
  }
  
  
  
  public void process(final float[] samples, final int length, final ISingleChanAudioSink sink) {
    super.beginIfWorth();
    if(length > this.maxInputLength) {
      throw new IllegalArgumentException("Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
    }
    assert(super.isSane(samples, true));
    synchronized (this.lock) {
      if(this.queue == null) {
        this.queue = new FloatQueue(this.queueCapacity);
      }
      while(this.queue.getSize() + length > this.queueCapacity) {
        this.waitLock();
      }
      this.queue.pushArray(samples, length);
      this.sink = sink;
      this.nbPushed += length;
      this.lock.notify();
    }
    // A buffer shorter than its array ends the stream; this call then blocks until the pusher
    // thread has written all remaining output.
    if(length < samples.length) {
      this.finishProcessing(sink);
    }
  }
  
  
  private void finishProcessing(final ISingleChanAudioSink sink) {
    // Each zero block is at most maxInputLength and the capacity exceeds that, so a block always
    // fits once the reader drains the queue.
    final float[] zero = new float[Math.min(this.maxInputLength, this.outputLength)];
    synchronized (this.lock) {
      if(this.queue == null) {
        // Stopped before any process() call: the pusher gets an empty stream into this sink.
        this.queue = new FloatQueue(this.queueCapacity);
        this.sink = sink;
      }
      while(this.pusher != null) {
        if(this.queue.getSize() + zero.length > this.queueCapacity) {
          this.waitLock();
        }
        else {
          this.queue.pushArray(zero);
          // Only the input-latency part of the zeros counts as pushed; zeros past it keep the
          // reader from blocking, but AudioSource reports them as beyond the end.
          if(this.tailInToPad > 0) {
            final int padAmount = Math.min(zero.length, this.tailInToPad);
            this.nbPushed += padAmount;
            this.tailInToPad -= padAmount;
          }
          this.lock.notify();
        }
      }
    }
  }
  
  
  public void stopProcessing() {
    // If process() already ran, the pusher keeps writing to the last host sink; this discarding
    // sink is used only when no process() came.
    this.finishProcessing(new ISingleChanAudioSink() {
      public void writeSamples(float[] samples) {
        // ignored
      }
      public void close() {
        // do nothing
      }
    });
    super.stopProcessing();
    this.queue = null;
    this.sink = null;
    this.pusher = null;
  }
  
  
  
  public void run() {
    // Waits for the first push, which sets sink, or for finishProcessing() when none came.
    synchronized (this.lock) {
      while(this.sink == null) {
        this.waitLock();
      }
    }
    int count;
    final float[] buffer = new float[this.outputLength];
    do {
      // The loop ends on the first call that fills less than the whole buffer; only the valid
      // prefix of that buffer is written.
      count = this.processingTarget.process(this.source, buffer);
      if(count == buffer.length) {
        this.writeSamples(this.sink, buffer);
      }
      else {
        if(count > 0) {
          final float[] temp = new float[count];
          System.arraycopy(buffer, 0, temp, 0, count);
          this.writeSamples(this.sink, temp);
        }
      }
    } while(count >= buffer.length);
    
    synchronized (this.lock) {
      // Clearing pusher ends the waiting loop in finishProcessing().
      this.pusher = null;
      this.lock.notify();
    }
  }
  
  public void writeSamples(final ISingleChanAudioSink sink, final float[] samples) {
    assert(super.isSane(samples, false));
    final int amount = samples.length;
    if(this.headOutToSkip >= amount) {
      // skip the whole amount
      this.headOutToSkip -= amount;
    }
    else if(this.headOutToSkip > 0) {
      // writing needs to be done in multiple calls
      final float[] head = new float[amount - this.headOutToSkip];
      System.arraycopy(samples, this.headOutToSkip, head, 0, head.length);
      sink.writeSamples(head);
      this.headOutToSkip = 0;
    }
    else {
      sink.writeSamples(samples);
    }
  }
  
  
  
  class AudioSource implements ISingleChanAudioSource {

    /**
     * Reads in pieces of at most maxInputLength, each waiting until the queue holds that much, so
     * no piece asks for more than the queue can hold.
     */
    public int readSamples(final float[] target) {
      synchronized(lock) {
        int offset = 0;
        int remaining = target.length;
        while(remaining > 0) {
          final int amount = Math.min(maxInputLength, remaining);
          while(queue.getSize() < amount) {
            waitLock();
          }
          queue.popArray(target, offset, amount);
          nbPolled += amount;
          lock.notify();
          remaining -= amount;
          offset += amount;
        }
        // Samples polled past nbPushed are end padding. For example, nbPushed 10000 and nbPolled
        // 10500 after a 1024-sample read report 524; a read lying wholly past the end reports 0.
        int result = target.length;
        if(nbPolled > nbPushed) {
          result = Math.max(0, result - (int)(nbPolled - nbPushed));
        }
        ScPushFromScPull.super.processed(result);
        return result;
      }
    }

    public AudioStreamFormat getAudioFormat() {
      return ProcessingInfo.toAudioFormat(ScPushFromScPull.super.getHostInfo());
    }

    public void close() {
      // do nothing
    }
  }
  
  /**
   * Interrupts are logged and swallowed; each caller rechecks its condition in a loop.
   */
  void waitLock() {
    try {
      this.lock.wait();
    }
    catch (InterruptedException ex) {
      Debug.warn(ex);
    }
  }
}
