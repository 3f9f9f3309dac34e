package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Called by the engine around the plug-in's lifetime.
 * 
 *
 */
public interface ILoadUnload {

	void load(IProcessingInfo processingInfo);

	void unload();
}
