package ch.tachyon.tunnel.plugin;

/**
 * A single-channel effect processing its samples in place.
 * 
 *
 */
public interface ISimpleEffect extends IPlugin {

	/**
	 * Processes the samples in place.
	 */
	void process(float[] data);
}
