package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/**
 * A multi-channel effect that reads its input from a source when asked for output.
 * 
 *
 */
public interface IMultiChanPullEffect extends IPlugin {

	/**
	 * Fills output with processed samples read from source.
	 * 
	 * @return the number of frames written, fewer than the output length at the end of the stream
	 */
	int process(IMultiChanAudioSource source, float[][] output);

	boolean canWriteFasterThanRead();
}
