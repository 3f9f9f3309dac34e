package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes each multi-channel chunk given by the host to a pool task, which runs its own thread's
 * copy of the wrapped effect on it and hands the output on to the host's sink in clock order. The
 * output therefore reaches the sink asynchronously, at the latest when the last call (a length
 * below the array length) returns.
 */
public class MtMcPush extends MtBase<IMultiChanPushEffect> implements IMultiChanPushEffect {

	private PushTask[] tasks;
	private float[][][] buffers;
	private int taskIndex;
	private long clock;

	public MtMcPush(IMultiChanPushEffect target, final MtContext mtContext) {
		// A push wrapper has no source, so no read section
		super(target, false, mtContext);
		// requires more than one thread
		if (!mtContext.isMultiCore()) {
			throw new IllegalStateException("MtMcPush not supported when only one CPU core is used");
		}
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return getBaseTarget().canWriteFasterThanRead();
	}

	@Override
	public void startProcessing(final IProcessingInfo info) {
		super.startProcessing(info);

		// One task more than the number of buffered input chunks
		this.tasks = new PushTask[super.getInputPoolSize() + 1];
		for (int i = 0; i < this.tasks.length; ++i) {
			this.tasks[i] = new PushTask();
		}
		this.buffers = new float[this.tasks.length][][];
		this.taskIndex = 0;
		this.clock = 0;
	}

	@Override
	public void process(final float[][] input, final int length, final IMultiChanAudioSink sink) {
		float[][] buffer = this.buffers[this.taskIndex];

		// Reallocated only when the channel count or the chunk length changes
		if (buffer == null || buffer.length != input.length || buffer[0].length != input[0].length) {
			buffer = new float[input.length][input[0].length];
			this.buffers[this.taskIndex] = buffer;
		}
		for (int chan = 0; chan < input.length; ++chan) {
			System.arraycopy(input[chan], 0, buffer[chan], 0, input[chan].length);
		}

		PushTask task = this.tasks[this.taskIndex];

		task.init(this.clock++, buffer, length, sink);
		this.taskIndex = (this.taskIndex + 1) % this.tasks.length;

		if (this.serialize) {
			threadPool.executeAndWait(task); // one chunk at a time, in order
		} else {
			threadPool.submitAsync(task);
		}
		if (length < input[0].length) {
			waitForSubmittedTasks();
		}
	}

	/**
	 * MtBase waits for the queued tasks, and so for the last writes to the sink, before it stops
	 * the plugins.
	 */
	@Override
	public void stopProcessing() {
		super.stopProcessing();
		this.tasks = null;
		this.buffers = null;
	}

	class PushTask extends Task implements IMultiChanAudioSink {
		private long taskClock;
		private float[][] input;
		private int length;
		private IMultiChanAudioSink sink;
		private final List<float[][]> output = new ArrayList<float[][]>();

		void init(long taskClock, float[][] input, int length, IMultiChanAudioSink sink) {
			this.taskClock = taskClock;
			this.input = input;
			this.length = length;
			this.sink = sink;
		}

		@Override
		public void run() {

			for (ISerialSectionExt serialSection : MtMcPush.this.serialSections) {
				serialSection.setActive(true);
				serialSection.setClock(this.taskClock);
			}

			final IMultiChanPushEffect plugin = MtMcPush.super.getProcessingTarget(Thread.currentThread());

			plugin.process(this.input, this.length, this);

			// The write section is passed once per clock, even when nothing was written.
			MtMcPush.this.writeSection.enterSerialSection();
			try {
				for (float[][] samples : this.output) {
					this.sink.writeSamples(samples);
					MtMcPush.this.framesCounter.addAndGet(samples[0].length);
				}
			} finally {
				// Cleared before leaving, as the next clocks may hand this task out again
				this.output.clear();
				MtMcPush.this.writeSection.leaveSerialSection();
			}

			for (final ISerialSectionExt serialSection : MtMcPush.this.serialSections) {
				serialSection.setActive(false);
			}
		}

		/**
		 * Collects a copy, as the plugin may write the same arrays again.
		 */
		@Override
		public void writeSamples(final float[][] samples) {
			float[][] copy = new float[samples.length][];
			for (int chan = 0; chan < samples.length; ++chan) {
				copy[chan] = samples[chan].clone();
			}
			this.output.add(copy);
		}

		@Override
		public void close() {
			// Nothing to close
		}
	}
}
