package ch.tachyon.tunnel.plugin.opt.spec;

/**
 * Length change information about the effect.
 * A length change of 2 means that the output length is twice longer than the input length.
 * 
 *
 */
public interface ILengthChange {

	/**
	 * Output length divided by input length, e.g. 0.5 halves it.
	 */
	double getLengthChange();
}
