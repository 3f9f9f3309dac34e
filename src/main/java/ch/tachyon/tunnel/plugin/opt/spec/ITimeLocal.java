package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * An effect whose output depends only on a limited history of its input, so that chunks can be
 * processed in parallel given that history.
 * 
 *
 */
public interface ITimeLocal {

	/**
	 * Number of input frames before the current chunk the effect needs.
	 */
	int getRequiredFramesBefore(IProcessingInfo processingInfo);
}
