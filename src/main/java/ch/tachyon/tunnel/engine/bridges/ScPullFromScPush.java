/*
 * Lets the host pull output from a push-style effect plugin by running the plugin on a separate
 * puller thread. process() stores the host's source, creates the queue on the first call, and
 * waits on the shared lock until enough samples are queued or the thread has ended. run() reads
 * that source in chunks of the actual chunk length, appends the input-latency tail as zeros, and
 * pushes each chunk into the plugin. The plugin's AudioSink moves output into the queue after
 * dropping the output-latency head. Queue, source, counters and thread reference are shared
 * between both threads under the lock, and stopProcessing() ends the thread before releasing them.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Monitor;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

public class ScPullFromScPush extends PluginToHostWrapper<IPushEffect> implements ISingleChanPullEffect, Runnable {
  
  
  private final ISingleChanAudioSink sink = new AudioSink();
  private int inputLength;
  private int maxBlockLength;
  private int queueCapacity;
  private int headOutToSkip;
  private int tailInToPad;
  
  private FloatQueue queue;
  
  private final Object lock = new Monitor("ScPullFromScPush");
  
  
  private ISingleChanAudioSource source;
  
  private Thread puller;
  // Set by stopProcessing() to end the puller thread before the source is drained.
  private volatile boolean stopped;
  
  
  public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
    super.init(baseTarget, (IPushEffect) processingTarget, ISingleChanPullEffect.class, mtContext, properties);
  }
  
  
  public void startProcessing(final IProcessingInfo info) {
    super.startProcessing(info);
    this.queue = null;
    this.source = null;
    this.inputLength = super.getActualChunkLength();
    this.maxBlockLength = super.getActualMaxChunkLength(info);

    // Twice the largest host block: AudioSink pushes at most maxBlockLength at a time, so a piece
    // fits whenever the queue holds no more than one block, and above that process() can pop.
    this.queueCapacity = this.maxBlockLength * 2;   // big enough
    this.headOutToSkip = super.getLatency(IoDirection.OUTPUT);
    this.tailInToPad = super.getLatency(IoDirection.INPUT);
    this.stopped = false;
    this.puller = new Thread(this);
    this.puller.setName(this.getName() + "-Puller");
    // The thread waits in run() until the first process() creates the queue and sets the source,
    // or until stopProcessing() ends it.
    this.puller.start();
  }
  
  
  public boolean canWriteFasterThanRead() {
    return this.processingTarget.canWriteFasterThanRead();
  }
  
  
  public int process(final ISingleChanAudioSource source, final float[] output) {
    super.beginIfWorth();
    if(output.length > this.maxBlockLength) {
      throw new IllegalArgumentException("Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
    }
    int amount;
    synchronized (this.lock) {
      this.source = source;
      if(this.queue == null) {
        this.queue = new FloatQueue(this.queueCapacity);
        // Wakes the puller thread, which waits in run() until the queue exists.
        this.lock.notify();
      }
      while(this.queue.getSize() < output.length &&
      this.puller != null) {
        this.waitLock();
      }
      // We give a last chance if the puller has broken
      amount = (this.puller != null) ? output.length : Math.min(output.length, this.queue.getSize());
      // While the puller lives the queue holds at least output.length here; after it ended, a
      // return below output.length tells the host the stream is over.
      if(amount > 0) {
        this.queue.popArray(output, 0, amount);
        this.lock.notify();
      }
    }
    return amount;
  }
  
  
  public void stopProcessing() {
    // The puller thread ends before the effect is stopped and the queue released.
    synchronized (this.lock) {
      this.stopped = true;
      this.lock.notify();
      while(this.puller != null) {
        this.waitLock();
      }
    }
    super.stopProcessing();
    this.queue = null;
    this.source = null;
    this.puller = null;
  }

  
  public void run() {
    
    synchronized (this.lock) {
      while (this.queue == null && !this.stopped) {
        this.waitLock();
      }
    }
    assert (this.stopped || this.source != null);
    
    boolean eof = false;
    boolean lastBuffer = false;
    
    final float[] buffer = new float[this.inputLength];
    while(!lastBuffer && !this.stopped) {
      // Once the source has run short it is not read again; later passes only carry tail padding.
      int amount = eof ? 0 : this.source.readSamples(buffer);
      float[] input = wrapInput(buffer);
      // For example, with chunk 1024, 300 read and 200 tail samples left, amount becomes 500 and
      // this is the last buffer. With 2000 left instead, the chunk is padded to 1024 and padding
      // continues on later passes.
      if(amount < buffer.length) {
        eof = true;
        if(this.tailInToPad > 0) {
          final int padAmount = Math.min(this.tailInToPad, buffer.length - amount);
          this.tailInToPad -= padAmount;
          Arrays.fill(input, amount, buffer.length, 0f);
          amount += padAmount;
          if(amount < buffer.length) {
            lastBuffer = true;
          }
        }
        else {
          lastBuffer = true;
        }
      }
      this.processingTarget.process(input, amount, this.sink);
      super.processed(amount);
    }
    
    // Clearing puller lets a waiting process() return what is left and lets stopProcessing()
    // continue.
    synchronized (this.lock) {
      this.puller = null;
      this.lock.notify();
    }
  }
  
  
  /**
   * Receives the plugin's output on the puller thread and queues it in pieces of at most
   * maxBlockLength, dropping the first headOutToSkip samples across calls.
   */
  class AudioSink implements ISingleChanAudioSink {
    
    public void writeSamples(final float[] samples) {
      assert(isSane(samples, false));
      int offset = 0;
      while(offset < samples.length) {
        final int amount = Math.min(samples.length - offset, maxBlockLength);
        synchronized (lock) {
          if(headOutToSkip >= amount) {
            // skip the whole amount
            headOutToSkip -= amount;
          }
          else if(headOutToSkip > 0) {
            // writing needs to be done in multiple calls
            final float[] head = new float[amount - headOutToSkip];
            System.arraycopy(samples, offset + headOutToSkip, head, 0, head.length);
            this.push(head, 0, head.length);
            headOutToSkip = 0;
          }
          else {
            this.push(samples, offset, amount);
          }
          lock.notify();
          offset += amount;
        }
      }
    }
    
    private void push(final float[] data, final int offset, final int length) {
      // Blocks until process() has popped enough to make room; waiting releases the lock.
      while(queue.getSize() + length > queueCapacity) {
        if(stopped) {
          // Nobody will drain the queue any more: what the effect still writes is dropped.
          return;
        }
        waitLock();
      }
      queue.pushArray(data, offset, length);
    }

    public void close() {
      // nothing to do
    }
  }
  
  /**
   * Interrupts are logged and swallowed; every caller waits in a loop that rechecks its condition.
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
