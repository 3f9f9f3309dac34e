package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;

/**
 * A single-channel effect that reads its input from a source when asked for output.
 * 
 *
 */
public interface ISingleChanPullEffect extends IEffect {

	/** Fills output from source, returning the frames written: fewer than its length at the end of the stream */
	int process(ISingleChanAudioSource source, float[] output);

	boolean canWriteFasterThanRead();

}
