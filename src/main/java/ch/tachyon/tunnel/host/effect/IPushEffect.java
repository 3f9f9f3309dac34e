package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

/**
 * A multi-channel effect that is given its input and writes its output to a sink.
 * 
 *
 */
public interface IPushEffect extends IEffect {

	/** Processes length frames of input into sink; a length less than the input length ends the stream */
	void process(float[][] input, int length, IMultiChanAudioSink sink);

	boolean canWriteFasterThanRead();

}
