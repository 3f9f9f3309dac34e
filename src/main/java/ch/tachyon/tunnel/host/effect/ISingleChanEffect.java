package ch.tachyon.tunnel.host.effect;

/**
 * A single-channel effect processing its samples in place.
 * 
 *
 */
public interface ISingleChanEffect extends IEffect {

	/** Processes the samples in place */
	void process(float[] samples);

	/** Delay of the output, in frames */
	int getLatency();

}
