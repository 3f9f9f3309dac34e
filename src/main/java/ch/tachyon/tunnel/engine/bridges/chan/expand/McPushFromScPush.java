/*
 * Presents one single-channel push effect per channel as one multichannel push effect. process()
 * hands each input channel to its own effect, either inline or as a batch of pool tasks that
 * alternates between two sets of work buffers. Each effect writes into a CollectingSink, which
 * queues a copy of the output. Under processLock, transmitNewlyAvailableFrames() then cuts the
 * per-channel queues into blocks of equal length for every channel and writes them to the caller's
 * multichannel sink. startProcessing() must precede process(); stopProcessing() waits for the
 * pending batch, drops the per-run state and rethrows any recorded forwarding failure.
 */
package ch.tachyon.tunnel.engine.bridges.chan.expand;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.utils.Monitor;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class McPushFromScPush extends McFromScBase<IPushEffect, ISingleChanPushEffect> implements
        IPushEffect {
    
    /**
     * One FIFO per channel, indexed by channel, of copied output buffers that are not yet fully
     * forwarded. Only touched while holding processLock once processing has started.
     */
    private List<Queue<float[]>> outputs;
    /**
     * Per channel, how many samples of the head buffer of that channel's queue have already been
     * forwarded. Reset to 0 when that head buffer is removed.
     */
    private int[] offsets;
    /**
     * Two rows of per-channel tasks, one row per work buffer, so a new batch can be set up while
     * the other row's batch may still be running.
     */
    private ProcessOnChanTask[][] tasks;
    private CollectingSink[] sinks;
    /**
     * Volatile because process() sets it on the caller's thread, while the sinks may read it on
     * pool threads.
     */
    private volatile IMultiChanAudioSink mcSink;
    
    /**
     * Serializes all CollectingSinks, so that queueing a buffer and forwarding frames from
     * concurrently running channel tasks never interleave.
     */
    private final Object processLock = new Monitor("McPushFromScPush#process");
    
    /**
     * Holds the first exception thrown while forwarding, so process() or stopProcessing() can
     * rethrow it on the caller's thread.
     */
    private final AtomicReference<RuntimeException> exRef = new AtomicReference<>();
    

    /** buffers released after transmission, reused by the collecting sinks */
    private Queue<float[]> freePool;
    
  
    @Override
    public Class<? extends IEffect> getInterface() {
        return IPushEffect.class;
    }
    

    @Override
    public boolean canWriteFasterThanRead() {
        // Answers for the whole bridge by asking descTarget.
        return descTarget.canWriteFasterThanRead();
    }


    /**
     * Per-channel sink given to that channel's effect; it turns each write into a queued copy and
     * then tries to forward.
     */
    class CollectingSink implements ISingleChanAudioSink {
        
        private final int chan;
        
        
        public CollectingSink(int chan) {
            this.chan = chan;
        }


        @Override
        public void writeSamples(float[] samples) {
            
            // try to reuse a previously released buffer
            float[] copy = freePool.poll();
            // The pool is polled outside the lock, which is why it is a concurrent queue. A pooled
            // buffer of another length is discarded and a fresh one is allocated.
            if (copy == null || copy.length != samples.length) {
                copy = new float[samples.length];
            }
            // A copy is queued rather than `samples`, so the stored data no longer depends on the
            // caller's array once this call returns.
            System.arraycopy(samples, 0, copy, 0, samples.length);
            
            synchronized (processLock) {
                
                Queue<float[]> queue = outputs.get(chan);
                queue.add(copy);
                
                try {
                    // A failure here is recorded instead of propagating into the channel effect
                    // that called writeSamples.
                    transmitNewlyAvailableFrames();
                } 
                catch (RuntimeException ex) {
                    exRef.compareAndSet(null, ex);  // keep the first `ex`
                }
            }
        }
        
        
        @Override
        public void close() {
            // nothing to release: collected output is forwarded by transmitNewlyAvailableFrames()
        }
    }
    
    
    /**
     * Scratch arrays reused on every pass: nextBlock holds the per-channel slices to emit, and
     * dequeued holds the head buffers removed in this pass.
     */
    private transient float[][] nextBlock;
    private transient float[][] dequeued;
    
    
    /**
     * Must run under processLock. Each pass emits the largest block that every channel can supply
     * from its head buffer, and passes repeat until some queue is empty. Example: channel 0 holds
     * one buffer of 512 and channel 1 holds two of 256. Pass one emits 256 samples: a copy of
     * channel 0's first half, plus channel 1's first buffer as is. Pass two emits channel 0's
     * second half and channel 1's second buffer. Pass three finds empty queues and stops.
     */
    void transmitNewlyAvailableFrames() {
        
        int available;
        do {
            available = Integer.MAX_VALUE;
            
            for (int chan=0; chan < nbChans; chan++) {
                
                Queue<float[]> chanQueue = outputs.get(chan);
                // Any empty queue makes the block length 0, so nothing is emitted until every
                // channel has output.
                if (chanQueue.isEmpty()) {
                    available = 0;
                }
                else {
                    float[] current = chanQueue.peek();
                    available = Math.min(available, current.length - offsets[chan]);
                }
            }
            
            if (available > 0) {
                
                for (int chan=0; chan < nbChans; chan++) {
                
                    Queue<float[]> chanQueue = outputs.get(chan);
                    float[] current = chanQueue.peek();
                    
                    dequeued[chan] = null;
                    // A whole, untouched head buffer is handed on without copying.
                    if (offsets[chan] == 0 && current.length == available) {
                        nextBlock[chan] = current;
                    }
                    else {
                        nextBlock[chan] = new float[available];
                        System.arraycopy(current, offsets[chan], nextBlock[chan], 0, available);
                    }
                    
                    offsets[chan] += available;
                    // Since available never exceeds the remaining samples, the offset can only
                    // reach the end exactly.
                    if (offsets[chan] >= current.length) {
                        assert offsets[chan] == current.length;
                        dequeued[chan] = chanQueue.remove();
                        offsets[chan] = 0;
                    }
                }
        
            
                // The block goes through the base class's mid-side post-processing before it
                // reaches the sink.
                super.postProcessMidSide(nextBlock);
                
                mcSink.writeSamples(nextBlock);  
                
                
                for (int chan=0; chan < nbChans; chan++) {
                    // Only removed buffers whose data was copied out go back to the pool. An array
                    // handed to mcSink itself is never recycled.
                    if (dequeued[chan] != null && dequeued[chan] != nextBlock[chan]) {
                        freePool.add(dequeued[chan]);
                    }
                }
            }
            
        } while (available > 0);
    }

    
    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        sinks = new CollectingSink[nbChans];
        tasks = new ProcessOnChanTask[2][nbChans];
        outputs = new ArrayList<>(nbChans);
        freePool = new ConcurrentLinkedQueue<>(); 
        offsets = new int[nbChans];
        for (int chan=0; chan < nbChans; chan++) {
            sinks[chan] = new CollectingSink(chan);
            tasks[0][chan] = new ProcessOnChanTask(chan);
            tasks[1][chan] = new ProcessOnChanTask(chan);
            outputs.add(new LinkedList<float[]>());
        }
        if (pool != null) {
            // Only the two-slot holder is created here, and only when a pool is used.
            work = new float[2][][];
        }
        nextBlock = new float[nbChans][];
        dequeued = new float[nbChans][];
    }

    
    /**
     * Which of the two work and task rows the next batch uses; it alternates between 0 and 1.
     */
    private transient int curBuffer = 0;
    /**
     * Latch of the last submitted batch, or null when none is pending.
     */
    private transient CountDownLatch latch; 
    /**
     * Two copies of the input, so the caller's arrays are free as soon as process() returns while
     * a batch runs on its copy.
     */
    private transient float[][][] work;

    
    @Override
    public void process(float[][] input, int length, IMultiChanAudioSink mcSink) {

        if (input.length != nbChans) {
            throw new IllegalArgumentException("Wrong number of channels. Found input.length = "
                    + input.length + ", excpected: " + nbChans);
        }

        assert targets.size() == nbChans;

        
        // Stored so the sinks, possibly on pool threads, forward to this caller's sink.
        this.mcSink = mcSink;
        
        super.preProcessMidSide(input);
        
        if (pool != null) {
            
            // Reallocated when the shape differs, sized to the arrays' full capacity even if
            // length is smaller.
            if (work[curBuffer] == null || work[curBuffer].length != input.length
                    || work[curBuffer][0].length != input[0].length) {
                work[curBuffer] = new float[input.length][input[0].length];
            }
            for (int chan=0; chan < nbChans; chan++) {
                System.arraycopy(input[chan], 0, work[curBuffer][chan], 0, length);
                tasks[curBuffer][chan].setup(work[curBuffer][chan], length);
            }
            
            // Waits for the previous batch, which used the other row, so at most one batch runs at
            // a time and channel output arrives in call order. This row's own last batch was
            // already awaited during the previous call, so overwriting it above was safe.
            if (latch != null) {
                await(latch);
            }
            
            latch = pool.submit(tasks[curBuffer]); 
            // When length is below the arrays' capacity (e.g. 300 of 1024), the call waits for its
            // own batch and leaves nothing pending.
            if (length < input[0].length) {
                await(latch);
                latch = null;
            }
            
            
            curBuffer = 1 - curBuffer;
        }
        else {
            
            // Without a pool, channels run one after another on the caller's thread, and
            // forwarding happens inside these calls.
            for (int chan=0; chan < nbChans; chan++) {
                targets.get(chan).process(input[chan], length, sinks[chan]);
            }
        }
        
        // A forwarding exception may stem from an earlier call's batch.
        RuntimeException ex = exRef.getAndSet(null);
        if (ex != null) {
            // the reference is cleared, so each captured exception is thrown only once
            throw ex;
        }
    }

    
    /**
     * Turns an interruption into a RuntimeException that wraps it.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await();            
        }
        catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    
    /**
     * Pool task that runs one channel's effect on the buffer given by setup(); setup() must be
     * called before the row is submitted.
     */
    class ProcessOnChanTask extends Task {

        private final int chan;

        private float[] input;

        private int length;

        
        public ProcessOnChanTask(int chan) {
            this.chan = chan;
        }


        void setup(float[] input, int length) {
            this.input = input;
            this.length = length;
        }


        @Override
        public void run() {
            targets.get(chan).process(input, length, sinks[chan]);
        }
    }

    
    @Override
    public void stopProcessing() {
        // Waits for the pending batch so that all channel output has been forwarded before the
        // base class stops.
        if (latch != null) {
            await(latch);
        }
        
        super.stopProcessing();
        
        outputs = null;
        tasks = null;
        sinks = null;
        work = null;
        curBuffer = 0;
        latch = null;
        freePool = null;  
        nextBlock = null;
        dequeued = null;
        
        // The last batch may have failed to forward its output.
        RuntimeException ex = exRef.getAndSet(null);
        if (ex != null) {
            throw ex;
        }
    }
}
