package ch.tachyon.tunnel.plugin;

/**
 * A multi-channel effect processing its samples in place, one array per channel.
 * 
 *
 */
public interface IMultiChanEffect extends IPlugin {

	/**
	 * Processes the samples of every channel in place.
	 */
	void process(float[][] data);
}
