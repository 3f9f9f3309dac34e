package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;

/**
 * A single-channel effect that is given its input and writes what it produces to a sink.
 * 
 *
 */
public interface IPushEffect extends IPlugin {

	/**
	 * Processes the first length frames of input and writes the result to sink. A length less
	 * than the input length marks the end of the stream.
	 */
	void process(float[] input, int length, ISingleChanAudioSink sink);

	boolean canWriteFasterThanRead();
}
