/*
 * Runs a multi-channel pull effect in parallel on the thread pool. Each task pulls input through
 * readSamples, which the read section serializes, runs the thread's own plugin copy into a
 * preallocated buffer, and puts the result in a clocked queue under the task's clock. process
 * takes buffers by consumer clock and copies them into the caller's output, keeping leftover
 * samples for the next call. startProcessing must run before process. A buffer shorter than the
 * chunk length marks end of stream, after which stopProcessing clears active so producers and
 * readers wind down.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MtMcPull extends MtBase<IMultiChanPullEffect> implements IMultiChanPullEffect, IMultiChanAudioSource {

	/**
	 * Read by pool threads and cleared by readSamples at end of stream, so it is volatile.
	 */
	volatile boolean active = false;
	boolean started = false;
	private IMultiChanAudioSource source;
	private int nbChans;
	private int length;
	private SourceTask taskSources[];
	private float[][][] buffers;
	private int taskIndex;
	ClockedAsynchronousQueue<float[][]> queue;
	/**
	 * Incremented by submitNextTask, which may run from the task factory on a pool thread, and
	 * compared with consumerClock in process, so it is atomic.
	 */
	private AtomicLong producerClock = new AtomicLong();
	private long consumerClock;
	private float[][] curBuffer;
	private int srcIndex;


	public MtMcPull(IMultiChanPullEffect target, final MtContext mtContext) {
		super(target, true, mtContext); // a read section is needed
		// requires more than one thread
		if (!mtContext.isMultiCore()) {
			throw new IllegalStateException("MtScPull not supported when only one CPU core is used");
		}
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return getBaseTarget().canWriteFasterThanRead();
	}

	@Override
	public void startProcessing(final IProcessingInfo info) {
		super.startProcessing(info);

		final int capacity = this.mtContext.getSerialRunningMaxSkew();

		this.queue = new ClockedAsynchronousQueue<float[][]>(capacity);
		this.curBuffer = null;
		this.srcIndex = 0;
		this.producerClock.set(0);
		this.consumerClock = 0;
		this.length = -1;
		this.nbChans = -1;
		if (getBaseTarget() instanceof IFixedChunkLength) {
			this.length = ((IFixedChunkLength)getBaseTarget()).getFixedChunkLength();
		}
		this.active = true;
		this.started = false;

		// One task more than the number of buffered input chunks
		this.taskSources = new SourceTask[super.getInputPoolSize() + 1];
		for (int i=0; i<this.taskSources.length; ++i) {
			taskSources[i] = new SourceTask();
		}
		this.taskIndex = 0;
	}

	@Override
	public int process (final IMultiChanAudioSource source, final float[][] output) {

		int dstIndex, amount;

		this.source = source;

		if (!this.started && this.active) {
			this.started = true;

			if (this.nbChans <= 0) {
				this.nbChans = output.length;
			}

			if (this.length <= 0) {
				this.length = output[0].length;
			}

			// Buffers are allocated once the number of channels and the chunk length are known
			this.buffers = new float[this.taskSources.length][this.nbChans][this.length];

			// The factory keeps submitting tasks while active and unregisters itself once
			// inactive, or at once in serialized mode, where process submits each task.
			threadPool.addTaskFactory(new Task() {
				@Override
				public void run() {
					if (active && !serialize) {
						submitNextTask();
					} else {
						threadPool.removeSelfTaskFactory();
					}
				}
			});
		}

		for (dstIndex = 0; dstIndex < output[0].length; dstIndex += amount) { // continue copying from last incoming buffer

			if (this.curBuffer == null || this.srcIndex >= this.curBuffer[0].length) { // consume next buffer
				float[][] endMark;

				if (this.curBuffer != null && this.curBuffer[0].length < this.length) { // Check if end of stream (shortened buffer)
					// After a short buffer, any results still queued up to producerClock should be
					// empty markers, and the partial count is returned. For example, if the final
					// buffer held 500 samples and was copied from dstIndex 0, the markers are
					// drained and 500 is returned.
					do {
						if (this.consumerClock >= this.producerClock.get()) {
							return dstIndex;
						}
						endMark = this.queue.take(this.consumerClock++);
						assert endMark[0].length == 0 : "Buffer of length " + endMark[0].length + " received after EOF";
					} while (true);
				}

				if (this.serialize) {
					submitNextTask(); // one chunk at a time, taken before the next is submitted
				}
				this.curBuffer = this.queue.take(this.consumerClock++);
				this.srcIndex = 0;
			}

			// This is the smaller of the room left in the output and the samples left in the
			// current buffer. For example, with an output of 1024, dstIndex 800, and srcIndex 1500
			// in a 2048 buffer, this gives min(224, 548) = 224.
			amount = Math.min(output[0].length - dstIndex, this.curBuffer[0].length - this.srcIndex);
			if (amount > 0) {
				for (int chan=0; chan<this.nbChans; ++chan) {
					System.arraycopy(this.curBuffer[chan], this.srcIndex, output[chan], dstIndex, amount);
				}
			}

			this.srcIndex += amount;
		}

		return dstIndex;
	}

	@Override
	public AudioStreamFormat getAudioFormat() {
		return this.source.getAudioFormat();
	}


	/**
	 * Stamps the next producer clock onto the task and buffer of the current slot and then
	 * advances the ring. With 9 slots, index 8 wraps to 0.
	 */
	private void submitNextTask() {

		SourceTask task = this.taskSources[this.taskIndex];
		float[][] buffer = this.buffers[this.taskIndex];

		task.init(this.producerClock.getAndIncrement(), buffer);

		this.taskIndex = (this.taskIndex + 1) % this.taskSources.length;

		threadPool.submitAsync(task);
	}


	@Override
	public void stopProcessing() {
		// Cleared first so the task factory unregisters itself and readSamples stops waiting for
		// the read section.
		this.active = false;
		this.queue.dispose();
		super.stopProcessing();
		this.source = null;
		this.queue = null;
		this.curBuffer = null;
		this.taskSources = null;
		this.buffers = null;
	}

	@Override
	public int readSamples(final float[][] output) {
		// Called by the plugin inside a task. It retries entry to the read section until entry
		// succeeds or active turns false, and the finally block leaves the section after every
		// entered read.
		boolean success = false;

		do {
			if (success) {
				try {
					if (!this.active) {
						return 0; // abort
					}

					int result = this.source.readSamples(output);

					// A short read means the source is exhausted, so no further tasks are
					// produced.
					if (result < output[0].length) {
						this.active = false; // end of stream: stop producing tasks
					}

					return result;

				} finally {
					this.readSection.leaveSerialSection();
				}
			}

			// wait with a timeout so that pending waits can be aborted
			success = this.readSection.tryEnterSerialSection(TimeUnit.MILLISECONDS.toNanos(200));
		} while (this.active);

		return 0;
	}

	@Override
	public void close() {
		this.source.close();
	}

	class SourceTask extends Task {
		private long taskClock;
		private float[][] output;

		void init(long taskClock, float[][] buffer) {
			this.taskClock = taskClock;
			this.output = buffer;
		}

		@Override
		public void run() {

			// Every serial section is tagged with this task's clock before the plugin runs, and
			// each is deactivated after the write sync.
			for (ISerialSectionExt serialSection : MtMcPull.this.serialSections) {
				serialSection.setActive(true);
				serialSection.setClock(this.taskClock);
			}

			if (MtMcPull.this.active) {
				final IMultiChanPullEffect plugin = MtMcPull.super.getProcessingTarget(Thread.currentThread());

				final int amount = plugin.process(MtMcPull.this, this.output);

				// The short result is copied into an array of exact length, because process
				// detects end of stream by that length. The full-length ring buffer is left
				// unchanged.
				if (amount < output[0].length) {
					float[][] tmp = this.output;

					this.output = new float[MtMcPull.this.nbChans][amount];

					for (int chan=0; chan<MtMcPull.this.nbChans; ++chan) {
						System.arraycopy(tmp[chan], 0, this.output[chan], 0, amount);
					}
				}

				MtMcPull.this.queue.put(this.taskClock, this.output);
				MtMcPull.this.framesCounter.addAndGet(amount);
			} else { // no more data needed - exit
				// Inactive tasks still queue an empty buffer under their clock, so the consumer
				// sees no gap in the clock sequence and drains these as end markers.
				MtMcPull.this.queue.put(this.taskClock, new float[MtMcPull.this.nbChans][0]);
			}

			MtMcPull.this.writeSection.sync();

			for (final ISerialSectionExt serialSection : MtMcPull.this.serialSections) {
				serialSection.setActive(false);
			}
		}
	}
}
