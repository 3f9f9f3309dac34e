package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;

/**
 * A single-channel effect that is given its input and writes its output to a sink.
 * 
 *
 */
public interface ISingleChanPushEffect extends IEffect {

	/** Processes length frames of input into sink; a length less than the input length ends the stream */
	void process(float[] input, int length, ISingleChanAudioSink sink);

	boolean canWriteFasterThanRead();

}
