package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/**
 * A multi-channel effect that reads its input from a source when asked for output.
 * 
 *
 */
public interface IPullEffect extends IEffect {

	/** Fills output from source, returning the frames written: fewer than its length at the end of the stream */
	int process(IMultiChanAudioSource source, float[][] output);

	boolean canWriteFasterThanRead();

}
