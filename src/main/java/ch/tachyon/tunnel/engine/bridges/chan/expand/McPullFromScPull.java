/*
 * Presents a single-channel pull effect as a multi-channel one: each per-channel target pulls mono
 * samples from its own CollectingSource, and those sources share one multi-channel source that
 * process() sets. When a channel's queue runs dry, its source reads one block for all channels at
 * once, applies the mid-side step and appends each row to its channel's queue, so channels that
 * read later find their data waiting. process() runs the targets in turn or as pool tasks,
 * requires equal frame counts from all of them, and undoes mid-side on the output.
 */
package ch.tachyon.tunnel.engine.bridges.chan.expand;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.utils.Monitor;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class McPullFromScPull extends
		McFromScBase<IPullEffect, ISingleChanPullEffect> implements IPullEffect {

	/**
	 * One FIFO of blocks per channel; offsets holds how far the head block of each queue has been
	 * read.
	 */
	private List<Queue<float[]>> inputs;
	private int[] offsets;
	// First dimension is double-buffering
	private ProcessOneChanTask[][] tasks;
	private CollectingSource[] sources;
	// Pool for recycling consumed input blocks
	private Queue<float[]> freePool;
	// Output arrays for double-buffered processing
	private transient float[][][] work;
	// Working space for reading blocks form mcSource
	private transient float[][] block;

	// Set by process(), read by the channel sources
	private volatile IMultiChanAudioSource mcSource;

	private final Object processLock = new Monitor("McPullFromScPull#process");

	public Class<? extends IEffect> getInterface() {
		return IPullEffect.class;
	}

	public boolean canWriteFasterThanRead() {
		return descTarget.canWriteFasterThanRead();
	}

	class CollectingSource implements ISingleChanAudioSource {

		private final AudioStreamFormat format;
		private final int chan;

		public CollectingSource(AudioStreamFormat format, int chan) {
			this.format = format;
			this.chan = chan;
		}

		public AudioStreamFormat getAudioFormat() {
			return format;
		}

		/**
		 * Fills target from this channel's queue and fetches from the shared source only when that
		 * queue is empty. It returns fewer than target.length samples only when the shared source
		 * returned nothing. The whole read holds processLock because pool tasks for different
		 * channels share the queues, the free pool and the fetch.
		 */
		public int readSamples(float[] target) {
			int remaining = target.length;
			int result = 0;
			synchronized (processLock) {
				while (remaining > 0) {
					if (inputs.get(chan).isEmpty()) {
						fetchNextInputBlock(remaining);
					}
					if (inputs.get(chan).isEmpty()) {
						break;
					}
					float[] block = inputs.get(chan).peek();
					int amount = Math.min(remaining, block.length
							- offsets[chan]);
					System.arraycopy(block, offsets[chan], target, result,
							amount);
					remaining -= amount;
					result += amount;
					offsets[chan] += amount;
					// A fully read block goes to freePool, where a later fetch for any channel can
					// reuse it.
					if (offsets[chan] >= block.length) {
						assert offsets[chan] == block.length;
						float[] toFree = inputs.get(chan).remove();
						freePool.add(toFree);
						offsets[chan] = 0;
					}
				}
				return result;
			}
		}

		public void close() {
			// Do nothing
		}
	}

	/**
	 * Free blocks are reused only when their length matches exactly: after reading 512-sample
	 * blocks, a request for 256 allocates new arrays.
	 */
	void fetchNextInputBlock(int suggestedLength) {
		for (int chan = 0; chan < nbChans; chan++) {
			float[] chanBlock = freePool.poll();
			if (chanBlock == null || chanBlock.length != suggestedLength) {
				// Wrong length, we may be starting the processing or the
				// suggested length has changed.
				// Create a new block.
				chanBlock = new float[suggestedLength];
			}
			block[chan] = chanBlock;
		}
		int read = mcSource.readSamples(block);
		if (read == 0) {
			return;
		}
		// Queued rows must hold only the frames read, since readSamples treats each block's whole
		// length as valid data. The shorter copy replaces the working array.
		if (read < suggestedLength) {
			// Unfortunately we have a partially-used buffer,
			// so create a shorter copy.
			float[][] tail = new float[nbChans][read];
			for (int chan = 0; chan < nbChans; chan++) {
				System.arraycopy(block[chan], 0, tail[chan], 0, read);
			}
			block = tail;
		}
		// We have a nice filled buffer, apply the mid-side transformation before
		// exposing it to the sources
		super.preProcessMidSide(block);		
		for (int chan = 0; chan < nbChans; chan++) {
			this.inputs.get(chan).add(block[chan]);
		}
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		this.sources = new CollectingSource[nbChans];
		this.tasks = new ProcessOneChanTask[2][nbChans];
		this.inputs = new ArrayList<Queue<float[]>>(nbChans);
		this.offsets = new int[nbChans];
		AudioStreamFormat format = new AudioStreamFormat(info.getSampleRate(),
				1, info.getQuantization());
		for (int chan = 0; chan < nbChans; chan++) {
			sources[chan] = new CollectingSource(format, chan);
			tasks[0][chan] = new ProcessOneChanTask(chan);
			tasks[1][chan] = new ProcessOneChanTask(chan);
			inputs.add(new LinkedList<float[]>());
		}
		if( this.pool != null ){
			this.work = new float[2][][];
		}
		this.freePool = new ConcurrentLinkedQueue<float[]>();
		this.block = new float[nbChans][];
	}

	// Double buffering state: index of the buffer to fill next, and the
	// latch of the last submitted batch of tasks
	private transient int curBuffer = 0;
	private transient CountDownLatch latch;

	/**
	 * Needs startProcessing() first. Each call sets the shared source that the channel sources
	 * fetch from.
	 */
	public int process(IMultiChanAudioSource source, float[][] output) {
		if (output.length != nbChans) {
			throw new IllegalArgumentException(
					"Wrong number of channels. "
							+ "Found output.length = "
							+ output.length
							+ ", expected: " + nbChans);
		}
		assert this.targets.size() == this.nbChans;
		this.mcSource = source;
		int result = 0;
		// With a pool, each target writes into its own work row and only the agreed frame count is
		// copied into output. Work rows are reallocated when the output shape changes, judged by
		// the channel count and output[0].length.
		if (pool != null) {
			// Schedule the jobs of this call alone, sized to its output: a read-ahead would be
			// sized to a length the next call may not ask for
			if (work[curBuffer] == null
					|| work[curBuffer].length != output.length
					|| work[curBuffer][0].length != output[0].length) {
				// Allocate the work buffer
				work[curBuffer] = new float[output.length][output[0].length];
			}
			for (int chan = 0; chan < nbChans; chan++) {
				tasks[curBuffer][chan].setup(work[curBuffer][chan]);
			}
			latch = pool.submit(tasks[curBuffer]);
			// The batch just submitted is the one to be sent out.
			pool.waitFor(latch);
			for (int chan = 0; chan < nbChans; chan++) {
				int r = tasks[curBuffer][chan].getResult();
				if (chan == 0) {
					result = r;
				} else {
					// Frame counts must match across channels because one count is returned for
					// the whole multi-channel output and the mid-side step mixes channels frame by
					// frame.
					if (result != r) {
						throw new IllegalStateException(
								"Plugin "
										+ descTarget.getClassName()
										+ " returned an inconsistent number of"
										+ " samples accross channels."
										+ " Channel 0 returned "
										+ result
										+ " samples and channel "
										+ chan
										+ " returned "
										+ r
										+ " samples");
					}
				}
			}
			if (result > 0) {
				for (int chan = 0; chan < nbChans; chan++) {
					System.arraycopy(work[curBuffer][chan], 0, output[chan], 0,
							result);
				}
			}
		} else {
			// Simple sequentially
			for (int chan = 0; chan < nbChans; chan++) {
				int r = this.targets.get(chan).process(sources[chan],
						output[chan]);
				if (chan == 0) {
					result = r;
				} else {
					if (result != r) {
						throw new IllegalStateException(
								"Plugin "
										+ descTarget.getClassName()
										+ " returned an inconsistent number of"
										+ " samples accross channels."
										+ " Channel 0 returned "
										+ result
										+ " samples and channel "
										+ chan
										+ " returned "
										+ r
										+ " samples");
					}
				}
			}
		}
		// Revert output to left/right
		super.postProcessMidSide(output);
		return result;
	}

	/**
	 * Wraps interruption in an unchecked exception so callers need no throws clause.
	 */
	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	class ProcessOneChanTask extends Task {

		private final int chan;
		private float[] output;
		private int result;

		public ProcessOneChanTask(int chan) {
			this.chan = chan;
		}

		void setup(float[] output) {
			this.output = output;
		}

		public int getResult() {
			return result;
		}

		@Override
		public void run() {
			// Runs on a pool thread. The target pulls through its own CollectingSource, which may
			// fetch input for all channels.
			this.result = targets.get(chan).process(
					sources[chan], output);
		}
	}

	public void stopProcessing() {
		// Waits for the last submitted batch so no task still uses a target or the queues while
		// they are stopped and cleared.
		if (latch != null) {
			await(latch);
		}
		super.stopProcessing();
		this.inputs = null;
		this.sources = null;
		this.tasks = null;
		this.offsets = null;
		this.work = null;
		this.curBuffer = 0;
		this.latch = null;
		this.freePool = null;
		this.block = null;
	}

}
