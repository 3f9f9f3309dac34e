package ch.tachyon.tunnel.plugin.opt.spec;

/**
 * An effect that processes chunks of one fixed length only.
 * 
 *
 */
public interface IFixedChunkLength {

	/**
	 * Number of frames of every chunk the effect processes.
	 */
	int getFixedChunkLength();
}
