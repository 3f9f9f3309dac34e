package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * A plug-in that makes its own copy for another processing thread.
 * 
 *
 */
public interface IDuplicatable {

	IPlugin duplicate(IProcessingInfo processingInfo);
}
