/*
 * Runs a pull effect on several pool threads at once, each task producing one chunk, and returns
 * the chunks to the caller of process in the order they were submitted. process is the consumer.
 * Its first call registers a task factory that keeps submitting tasks; when serialize is set,
 * process submits one task per chunk itself instead. It then copies buffers taken from queue by
 * increasing consumerClock into the caller's array. Each SourceTask stamps its chunk with
 * producerClock, runs the effect with this object as the effect's input, and puts the result in
 * queue under that stamp, while the effect's input reads go through readSection. startProcessing
 * must run before process, and stopProcessing drops the queue and buffers.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MtScPull extends MtBase<IPullEffect> implements IPullEffect,
		ISingleChanAudioSource {

	/**
	 * Cleared by stopProcessing, or by readSamples when the upstream source returns a short read;
	 * volatile because pool threads read it to decide whether to keep producing.
	 */
	volatile boolean active = false;
	boolean started = false;

	// Pull side
	private ISingleChanAudioSource source;

	// Push side
	private int length;
	/**
	 * Holds one more task and buffer than the input pool size; submitNextTask cycles through them,
	 * so a buffer is handed out again only after that many further submissions.
	 */
	private SourceTask[] taskSources;
	private float[][] buffers;
	private int taskIndex;
	ClockedAsynchronousQueue<float[]> queue;
	private AtomicLong producerClock = new AtomicLong();
	/**
	 * producerClock counts chunks submitted and consumerClock counts chunks taken; while the first
	 * is ahead, the consumer is still owed that many buffers.
	 */
	private long consumerClock;
	private float[] curBuffer;
	private int srcIndex;

	public MtScPull(IPullEffect target, MtContext mtContext) {
		super(target, true, mtContext);
		if (!mtContext.isMultiCore())
			throw new IllegalStateException(
					"MtScPull not supported when only one CPU core is used");
	}

	public boolean canWriteFasterThanRead() {
		return getBaseTarget().canWriteFasterThanRead();
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		int capacity = mtContext.getSerialRunningMaxSkew();
		queue = new ClockedAsynchronousQueue<float[]>(capacity);
		curBuffer = null;
		srcIndex = 0;
		producerClock.set(0);
		consumerClock = 0;
		// -1 means no fixed chunk length; the first process call then uses its own output length,
		// e.g. 1024.
		length = -1;
		if (getBaseTarget() instanceof IFixedChunkLength)
			length = ((IFixedChunkLength) getBaseTarget()).getFixedChunkLength();
		active = true;
		started = false;
		taskSources = new SourceTask[super.getInputPoolSize() + 1];
		for (int i = 0; i < taskSources.length; i++)
			taskSources[i] = new SourceTask();
		taskIndex = 0;
	}

	public int process(ISingleChanAudioSource source, float[] output) {
		this.source = source;
		if (!started && active) {
			started = true;
			
			if (length <= 0)
				length = output.length;
			buffers = new float[taskSources.length][length];
				
			threadPool.addTaskFactory(new Task()  {
				public void run() {
					if (active && !serialize)
						submitNextTask();
					else
						threadPool.removeSelfTaskFactory();
				}
			});
		}
		
		// Consumer code
		int dstIndex, amount;
		float[] end;
		for (dstIndex = 0; dstIndex < output.length; dstIndex += amount) {
			if (curBuffer == null || srcIndex >= curBuffer.length) {
				// A buffer shorter than length means the effect ran out of input, e.g. 300 of 512
				// samples; every chunk already submitted is drained here, and the call returns the
				// samples copied so far.
				if (curBuffer != null && curBuffer.length < length) {
					// A short buffer marks the end of the stream: only empty buffers may follow
					do {
						if (consumerClock >= producerClock.get())
							return dstIndex;
						end = queue.take(consumerClock++);
						assert(end.length == 0): "Buffer of length "+end.length+" received after EOF";
					} while (true);
				}
				if (serialize)
					submitNextTask(); // one chunk at a time, taken before the next is submitted
				curBuffer = queue.take(consumerClock++);
				srcIndex = 0;
			}
			// amount is bounded by both the room left in output and the samples left in curBuffer,
			// e.g. output 1024 with 512-sample chunks takes two chunks per call.
			amount = Math.min(output.length - dstIndex, curBuffer.length - srcIndex);
			if (amount > 0)
				System.arraycopy(curBuffer, srcIndex, output, dstIndex, amount);
			srcIndex+=amount;
		}
		return dstIndex;
	}
	
	public AudioStreamFormat getAudioFormat() {
		return source.getAudioFormat();
	}


	private void submitNextTask() {
		SourceTask task = taskSources[taskIndex];
		float[] buffer = buffers[taskIndex];
		// The stamp is read and incremented atomically, so each task gets its own clock and queue
		// slot.
		task.init(producerClock.getAndIncrement(), buffer);
		taskIndex = (taskIndex+1)%taskSources.length;
		threadPool.submitAsync(task);
	}

	public void stopProcessing() {
		active = false;
		queue.dispose();
		super.stopProcessing();
		source = null; queue = null; curBuffer = null; taskSources = null; buffers = null;
	}
	
	// Producer code
	class SourceTask extends Task {
		private long taskClock;
		private float[] output;

		void init(long taskClock, float[] buffer) {
			this.taskClock = taskClock;
			this.output = buffer;
		}
		
		@Override
		public void run() { 
			// Every serial section gets this task's clock, so the sections admit tasks in chunk
			// order whichever thread runs them.
			for(ISerialSectionExt serialSection: serialSections) {
				serialSection.setActive(true);
				serialSection.setClock(taskClock);
			}
			// When the stream has stopped, an empty buffer still fills this clock's slot, which
			// the consumer's drain loop expects after a short buffer.
			if (active) {
				IPullEffect plugin = MtScPull.super.getProcessingTarget(Thread.currentThread());
				int amount = plugin.process(MtScPull.this, output);
				// Copied into an exact-length array so the consumer can detect the end by length;
				// the reused buffer keeps its full length for later tasks.
				if (amount < output.length) {
					float[] tmp = output;
					output = new float[amount];
					System.arraycopy(tmp, 0, output, 0, amount);
				}
				queue.put(taskClock, output);
				framesCounter.addAndGet(amount);
			} else
				queue.put(taskClock, new float[0]);
			
			// Takes and gives back this task's turn in writeSection; with clock-ordered sections,
			// this waits until tasks with lower clocks have passed the same point.
			writeSection.sync();
			
			for(ISerialSectionExt serialSection: serialSections) {
				serialSection.setActive(false);
			}
		}
	}
	
	/**
	 * Called by the effect from task threads: it tries for this thread's turn in readSection in
	 * 200 ms slices, rechecking active between them so a stopped stream does not wait forever. The
	 * upstream read runs inside the section, which is left in finally. A short read marks the
	 * stream ended, so later tasks put empty buffers.
	 */
	public int readSamples(float[] output) {
		boolean success = false;
		do {
			if (success) {
				try {
					if (!active)
						return 0;
					int result = source.readSamples(output);
					if (result < output.length)
						active = false;
					return result;
				}
				finally {
					readSection.leaveSerialSection();
				}
			}
			success = readSection.tryEnterSerialSection(
					TimeUnit.MILLISECONDS.toNanos(200));
		} while (active);
		return 0;
	}

	public void close() {
		source.close();
	}

}
