package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

/**
 * A multi-channel effect that is given its input and writes what it produces to a sink.
 * 
 *
 */
public interface IMultiChanPushEffect extends IPlugin {

	/**
	 * Processes the first length frames of input and writes the result to sink. A length less
	 * than the input length marks the end of the stream.
	 */
	void process(float[][] input, int length, IMultiChanAudioSink sink);

	boolean canWriteFasterThanRead();
}
