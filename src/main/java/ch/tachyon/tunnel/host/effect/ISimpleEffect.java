package ch.tachyon.tunnel.host.effect;

/**
 * A multi-channel effect processing its samples in place, one array per channel.
 * 
 *
 */
public interface ISimpleEffect extends IEffect {

	/** Processes the samples of every channel in place */
	void process(float[][] samples);

	/** Delay of the output, in frames */
	int getLatency();

}
