package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * The multi-threading context a plug-in is processed in.
 * 
 *
 */
public interface IMtContext {

	/**
	 * Number of threads used for processing.
	 */
	int getNbThreads();

	int getMaxNbThreads();

	boolean isMultiCore();
}
