package ch.tachyon.tunnel.engine.bridges.chan.expand;

import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;

/**
 * Bridge to present an {@link ISingleChanEffect} as an
 * {@link ISimpleEffect}.
 * 
 * Each channel of the input signal is fed into a different instance of the
 * single-chan effect.
 * 
 * In mid-side mode the channels are converted to mid / side pairs before
 * processing, and converted back afterwards.
 */
public class McEffectFromScEffect extends
		McFromScBase<ISimpleEffect, ISingleChanEffect> implements
		ISimpleEffect {

	private ProcessOnChanTask[] tasks;

	@Override
	public Class<? extends IEffect> getInterface() {
		return ISimpleEffect.class;
	}

	public int getLatency() {
		return this.descTarget.getLatency();
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		this.tasks = new ProcessOnChanTask[nbChans];
		for (int chan = 0; chan < nbChans; chan++) {
			tasks[chan] = new ProcessOnChanTask(chan);
		}
	}

	public void process(float[][] samples) {
		if (samples.length != nbChans) {
			throw new IllegalArgumentException(
					"Wrong number of channels. "
							+ "Found samples.length = "
							+ samples.length
							+ ", excpected: " + nbChans);
		}
		assert this.targets.size() == this.nbChans;
		// Pre-process the samples
		super.preProcessMidSide(samples);
		int nbFrames = 0;
		for (int chan = 0; chan < nbChans; chan++) {
			if (chan == 0) {
				nbFrames = samples[chan].length;
			} else if (nbFrames != samples[chan].length) {
				throw new IllegalArgumentException(
						"Number of samples is not the same in all channels,"
								+ " Channel 0 has " + nbFrames
								+ " samples and channel " + chan + " has "
								+ samples[chan].length);
			}
			tasks[chan].setup(samples[chan]);
		}
		// Run the jobs
		if (this.pool == null) {
			// Run sequentially (slower)
			for (Task task : tasks) {
				task.run();
			}
		} else {
			// Run in parallel
			pool.executeAndWait(tasks);
		}
		// Post-process the samples to convert back to left/right
		super.postProcessMidSide(samples);
	}

	class ProcessOnChanTask extends Task {

		private final int chan;
		private float[] input;

		public ProcessOnChanTask(int chan) {
			this.chan = chan;
		}

		void setup(float[] input) {
			this.input = input;
		}

		@Override
		public void run() {
			targets.get(chan).process(input);
		}

	};

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		this.tasks = null;
	}

}
