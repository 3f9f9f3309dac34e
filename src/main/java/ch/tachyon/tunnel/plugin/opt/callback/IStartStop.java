package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Called by the engine around each processing.
 * 
 *
 */
public interface IStartStop {

	void startProcessing(IProcessingInfo processingInfo);

	void stopProcessing();
}
