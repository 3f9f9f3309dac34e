/*
 * Presents one single-channel effect as a multi-channel effect by keeping one target per channel.
 * load() puts the given target at index 0 and asks the factory for a copy for each further
 * channel, and loads each target with a view naming its own channel index. Parameter writes go to
 * every target, while reads and descriptive queries go to the first. startProcessing() copies the
 * first target's parameter values into the copies before starting them all. Subclasses call the
 * mid-side helpers around their per-channel processing, and use the pool when one was made.
 */
package ch.tachyon.tunnel.engine.bridges.chan.expand;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.opt.spec.MidSide;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for bridges presenting a single-chan effect as a multi-chan effect,
 * using one target instance per channel.
 */
public abstract class McFromScBase<MC extends IEffect, SC extends IEffect>
		implements IEffect {

	// Task runner
	protected ThreadPool pool;

	// Delegated to by most of the methods
	protected SC descTarget;

	// Set during call to init()
	private IScEffectFactory<SC> scFactory;

	// Set during call to load()
	protected int nbChans;
	protected List<SC> targets;

	private boolean midSide;

	/**
	 * Must run before load(), which uses the factory. Mid-side mode is fixed here from the
	 * target's MidSide annotation.
	 */
	public void init(SC descTarget, IScEffectFactory<SC> scFactory) {
		this.descTarget = descTarget;
		this.scFactory = scFactory;
		this.midSide = descTarget.getAnnotation(MidSide.class) != null;
	}

	/**
	 * Turns channel pairs into mid/side in place. For more than two channels it first pairs
	 * neighbours (0,1), (2,3)..., then pairs each channel with the one two further on, so four
	 * channels give (0,1), (2,3), (0,2), (1,3). postProcessMidSide undoes these steps in reverse
	 * order.
	 */
	protected void preProcessMidSide(float[][] data) {
		if (!midSide || data.length < 2) {
			return; // Only affect stereo / surround
		}
		if (data.length == 2) {
			float[] chan0 = data[0];
			float[] chan1 = data[1];
			preProcessStereo(chan0, chan1);
		} else {
			final int nbChans = data.length;
			for (int i = 0; i < nbChans - 1; i += 2) {
				// Channels at layer n, n+1
				preProcessStereo(data[i], data[i + 1]);
			}
			for (int i = 0; i < nbChans - 2; i += 1) {
				// Channels at layers n, n+2
				preProcessStereo(data[i], data[i + 2]);
			}
		}
	}

	private void preProcessStereo(float[] left, float[] right) {
		assert left.length == right.length;
		for (int i = 0; i < left.length; i++) {
			float l = left[i];
			float r = right[i];
			// Halving here makes the plain sum in postProcessStereo the exact inverse: l=1, r=0.5
			// gives mid 0.75 and side 0.25, and back 0.75+0.25=1 and 0.75-0.25=0.5.
			left[i] = (l + r) / 2;
			right[i] = (l - r) / 2;
		}
	}

	protected void postProcessMidSide(float[][] data) {
		if (!midSide || data.length < 2) {
			return; // Only affect stereo / surround
		}
		if (data.length == 2) {
			float[] chan0 = data[0];
			float[] chan1 = data[1];
			postProcessStereo(chan0, chan1);
		} else {
			final int nbChans = data.length;
			// A pairwise step can only be undone once every later step that touched the same
			// channels has been undone. That is why the (n, n+2) pass runs backwards and comes
			// before the neighbour pass.
			for (int i = nbChans - 3; i >= 0; i -= 1) {
				// Reverse order of preProcessMidSide,
				// so again, channels at layers n, n+2
				postProcessStereo(data[i], data[i + 2]);
			}
			for (int i = 0; i < nbChans - 1; i += 2) {
				// Channels at layer n, n+1
				postProcessStereo(data[i], data[i + 1]);
			}
		}
	}

	private void postProcessStereo(float[] left, float[] right) {
		assert left.length == right.length;
		for (int i = 0; i < left.length; i++) {
			float m = left[i];
			float s = right[i];
			left[i] = m + s;
			right[i] = m - s;
		}
	}

	public String getName() {
		return descTarget.getName();
	}

	public String getCategory() {
		return descTarget.getCategory();
	}

	public String getClassName() {
		return descTarget.getClassName();
	}

	abstract public Class<? extends IEffect> getInterface();

	public List<IParameter> getParameters() {
		return descTarget.getParameters();
	}

	public String getDescription() {
		return descTarget.getDescription();
	}

	public Reader getDocumentation() {
		return descTarget.getDocumentation();
	}

	public <E extends Annotation> E getAnnotation(Class<E> annoType) {
		return descTarget.getAnnotation(annoType);
	}

	private static IProcessingInfo wrap(IProcessingInfo info, int chanIndex) {
		return new OneChanProcessingInfo(info, chanIndex, info
				.getNumberOfChannels());
	}

	/**
	 * The first target is loaded before the channel count is checked. Copies come from the factory
	 * with the whole-stream info, and then get their own channel view.
	 */
	public void load(IProcessingInfo info) {
		descTarget.load(wrap(info, 0));
		this.nbChans = info.getNumberOfChannels();
		if (nbChans <= 0) {
			throw new IllegalArgumentException("Invalid number of channels: "
					+ nbChans);
		}
		// List of targets
		this.targets = new ArrayList<SC>(nbChans);
		// Add the base target as the first channel
		targets.add(descTarget);
		// Create additional targets
		for (int chan = 1; chan < nbChans; chan++) {
			// Copy the target
			SC chanTarget = scFactory.create(descTarget, info);
			chanTarget.load(wrap(info, chan));
			targets.add(chanTarget);
		}
	}

	public Object createControlPanel() {
		return descTarget.createControlPanel();
	}

	public void showGui(Object parent, IGuiListener listener) {
		descTarget.showGui(parent, listener);
	}

	public void hideGui() {
		descTarget.hideGui();
	}

	public <P, T> void setParameterValue(
			ParameterDefinition<P, T> parameter, T value) {
		// targets is only set by load(), so parameters can be set through here only between load()
		// and unload().
		for (SC target : targets) {
			target.setParameterValue(parameter, value);
		}
	}

	public <P, T> T getParameterValue(
			ParameterDefinition<P, T> parameter) {
		// Target parameters are always in sync, ask the base one.
		return descTarget.getParameterValue(parameter);
	}

	public void setParameterValue(String name, Object value) {
		for (SC target : targets) {
			target.setParameterValue(name, value);
		}
	}

	public Object getParameterValue(String name) {
		// Target parameters are always in sync, ask the base one.
		return descTarget.getParameterValue(name);
	}

	public int getPreferredChunkLength() {
		return descTarget.getPreferredChunkLength();
	}

	/**
	 * Values are copied by list position, so each copy's parameters must come in the same order as
	 * the first target's. The asserts check this by name.
	 */
	public void startProcessing(IProcessingInfo info) {
		// Sync target parameters
		for (int chan = 1; chan < nbChans; chan++) {
			SC chanTarget = targets.get(chan);
			List<IParameter> srcParameters = descTarget.getParameters();
			List<IParameter> dstParameters = chanTarget.getParameters();
			assert srcParameters.size() == dstParameters.size() : "Target and its copy do not have the same number of parameters";
			for (int i = 0; i < srcParameters.size(); i++) {
				assert srcParameters.get(i).getName().equals(
						dstParameters.get(i).getName()) : "Target parameters do not match copy parameters";
				dstParameters.get(i).setInternalValue(
						srcParameters.get(i).getInternalValue());
			}
		}
		// Start all targets
		for (int chan = 0; chan < nbChans; chan++) {
			targets.get(chan).startProcessing(
					wrap(info, chan));
		}
		// A pool is made only when the context reports more than one thread and there is more than
		// one channel, with at most one thread per channel. Otherwise pool stays null and
		// subclasses process the channels one after another.
		final MtContext mtContext = new MtContext();
		if (mtContext.getNbThreads() > 1) {
			// Create a thread pool that will send samples to the effects in parallel
			if( nbChans > 1 ){
				int nbThreads = Math.min( nbChans, mtContext.getNbThreads() );
				pool = new ThreadPool("Channel", nbThreads);
			}
		}
	}

	public long getAdditionalInputFrames() {
		return descTarget.getAdditionalInputFrames();
	}

	public boolean requiresSamplesBeforeOrAfter() {
		return descTarget.requiresSamplesBeforeOrAfter();
	}

	public long getRequiredSamplesBefore() {
		return descTarget.getRequiredSamplesBefore();
	}

	public long getRequiredSamplesAfter() {
		return descTarget.getRequiredSamplesAfter();
	}

	public double getTimeChange() {
		return descTarget.getTimeChange();
	}

	public long getProcessedFrames() {
		return descTarget.getProcessedFrames();
	}

	public void stopProcessing() {
		for (SC target : targets) {
			target.stopProcessing();
		}
		// Every target is stopped before the pool is disposed. pool is cleared so the next
		// startProcessing decides afresh.
		if( this.pool != null ){
			this.pool.dispose();
		}
		this.pool = null;
	}

	/**
	 * nbChans goes back to zero and targets is cleared, so load() must run again before any
	 * processing.
	 */
	public void unload() {
		for (SC target : targets) {
			target.unload();
		}
		this.targets = null;
		this.nbChans = 0;
	}
}
