package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes each chunk given by the host to a pool task, which runs its own thread's copy of the
 * wrapped effect on it and hands the output on to the host's sink in clock order. The output
 * therefore reaches the sink asynchronously, at the latest when the last call (a length below the
 * array length) returns.
 */
public class MtScPush extends MtBase<IPushEffect> implements IPushEffect {

	private PushTask[] tasks;
	private float[][] buffers;
	private int taskIndex;
	private long clock;

	public MtScPush(IPushEffect target, MtContext mtContext) {
		// A push wrapper has no source, so no read section
		super(target, false, mtContext);
		if (!mtContext.isMultiCore())
			throw new IllegalStateException(
					"MtScPush not supported when only one CPU core is used");
	}

	public boolean canWriteFasterThanRead() {
		return getBaseTarget().canWriteFasterThanRead();
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		// One task and one input buffer per pool slot plus one, used round-robin, so an input
		// copy is overwritten only after tasks.length further chunks.
		tasks = new PushTask[super.getInputPoolSize() + 1];
		for (int i = 0; i < tasks.length; i++)
			tasks[i] = new PushTask();
		buffers = new float[tasks.length][];
		taskIndex = 0;
		clock = 0;
	}

	public void process(float[] input, int length, ISingleChanAudioSink sink) {
		float[] buffer = buffers[taskIndex];
		if (buffer == null || buffer.length != input.length)
			buffers[taskIndex] = buffer = new float[input.length];
		System.arraycopy(input, 0, buffer, 0, input.length);
		PushTask task = tasks[taskIndex];
		task.init(clock++, buffer, length, sink);
		taskIndex = (taskIndex + 1) % tasks.length;
		if (serialize)
			threadPool.executeAndWait(task); // one chunk at a time, in order
		else
			threadPool.submitAsync(task);
		if (length < input.length)
			waitForSubmittedTasks();
	}

	/**
	 * MtBase waits for the queued tasks, and so for the last writes to the sink, before it stops
	 * the plugins.
	 */
	public void stopProcessing() {
		super.stopProcessing();
		tasks = null; buffers = null;
	}

	class PushTask extends Task implements ISingleChanAudioSink {
		private long taskClock;
		private float[] input;
		private int length;
		private ISingleChanAudioSink sink;
		private final List<float[]> output = new ArrayList<float[]>();

		void init(long taskClock, float[] input, int length, ISingleChanAudioSink sink) {
			this.taskClock = taskClock;
			this.input = input;
			this.length = length;
			this.sink = sink;
		}

		@Override
		public void run() {
			for (ISerialSectionExt serialSection : serialSections) {
				serialSection.setActive(true);
				serialSection.setClock(taskClock);
			}
			IPushEffect plugin = MtScPush.super.getProcessingTarget(Thread.currentThread());
			plugin.process(input, length, this);
			// The write section is passed once per clock, even when nothing was written.
			writeSection.enterSerialSection();
			try {
				for (float[] samples : output) {
					sink.writeSamples(samples);
					framesCounter.addAndGet(samples.length);
				}
			} finally {
				// Cleared before leaving, as the next clocks may hand this task out again
				output.clear();
				writeSection.leaveSerialSection();
			}
			for (ISerialSectionExt serialSection : serialSections) {
				serialSection.setActive(false);
			}
		}

		/**
		 * Collects a copy, as the plugin may write the same array again.
		 */
		public void writeSamples(float[] samples) {
			output.add(samples.clone());
		}

		public void close() {
			// Nothing to close
		}
	}

}
