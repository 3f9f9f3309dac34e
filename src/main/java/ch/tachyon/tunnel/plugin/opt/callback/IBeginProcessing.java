package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Called by the engine before the first chunk of each processing.
 * 
 *
 */
public interface IBeginProcessing {

	void beginProcessing(IProcessingInfo processingInfo);
}
