/*
 * Lets a multichannel in-place effect act as a pull effect: process fills the caller's buffer from
 * the source, then hands that buffer to the wrapped target. Lifecycle and timing callbacks come
 * from the base class.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

public class BridgeMcSimpleAsPull
    extends BridgeMcSimpleBase
    implements IMultiChanPullEffect, IDuplicatable, ILoadUnload, IStartStop,
			   IBeginProcessing, IHasSerialSections, ITimeLocal {
    
    public BridgeMcSimpleAsPull(IMultiChanEffect target) {
	super(target);
    }

    /**
     * Returns the source's read count unchanged. The target runs only when that count is positive,
     * and it then gets the whole buffer, not just the first amount frames.
     */
    public int process(IMultiChanAudioSource source, float[][] data) {
	int amount = source.readSamples(data);
	if (amount > 0) {
	    target.process(data);
	}
	return amount;
    }

    /**
     * Wraps the effect returned by PluginDuplicator.prepareCopy in a new bridge of this class;
     * this bridge keeps its own target.
     */
    public BridgeMcSimpleAsPull duplicate(IProcessingInfo processingInfo) {
	IMultiChanEffect targetClone = PluginDuplicator.prepareCopy(target, processingInfo);		
	return new BridgeMcSimpleAsPull(targetClone);
    }
}
