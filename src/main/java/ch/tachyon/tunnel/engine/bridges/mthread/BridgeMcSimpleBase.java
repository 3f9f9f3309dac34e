/*
 * Shared base of the multichannel bridges: it holds the wrapped effect and answers the optional
 * plugin callbacks for it. Each callback is passed on only when the target implements the matching
 * interface. Otherwise it does nothing or returns a neutral value, so the engine can run the full
 * lifecycle on any target. The subclasses add only process and duplicate.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

public class BridgeMcSimpleBase
    implements ILoadUnload, IStartStop, IBeginProcessing, IHasSerialSections,
	       ITimeLocal, IFixedChunkLength {

    /**
     * The wrapped effect. Subclasses call its process method directly, and since it is final, a
     * different target needs a new bridge.
     */
    protected final IMultiChanEffect target;
    
    public BridgeMcSimpleBase(IMultiChanEffect target) {
	this.target = target;
    }
    
    /**
     * Reports false whatever the target is.
     */
    public boolean canWriteFasterThanRead() {
	return false;
    }

    public void load(IProcessingInfo processingInfo) {
	// The instanceof checks here and below let a target implement any subset of the callback
	// interfaces.
	if (target instanceof ILoadUnload) {
	    ((ILoadUnload)target).load(processingInfo);
	}
    }

    public void startProcessing(IProcessingInfo processingInfo) {
	if (target instanceof IStartStop) {
	    ((IStartStop) target).startProcessing(processingInfo);
	}
    }

    public int getFixedChunkLength() {
	if (target instanceof IFixedChunkLength) {
	    return ((IFixedChunkLength) target).getFixedChunkLength();
	}

	// -1 when the target declares no fixed chunk length of its own.
	return -1;
    }

    public int getRequiredFramesBefore(IProcessingInfo processingInfo) {
	if (target instanceof ITimeLocal) {
	    return ((ITimeLocal) target).getRequiredFramesBefore(processingInfo);
	}

	// A target that is not time-local is treated as needing no frames before the current chunk.
	return 0;
    }

    public void createSerialSections(ISerialSectionFactory serialSectionFactory) {
	// Creating and assigning serial sections both reach the target only if it declares serial
	// sections, so these two calls act on the same kind of target.
	if (target instanceof IHasSerialSections) {
	    ((IHasSerialSections) target).createSerialSections(serialSectionFactory);
	}
    }

    public void setSerialSections(ISerialSectionPool serialSectionPool) {
	if (target instanceof IHasSerialSections) {
	    ((IHasSerialSections) target).setSerialSections(serialSectionPool);
	}
    }

    public void beginProcessing(IProcessingInfo processingInfo) {
	if (target instanceof IBeginProcessing) {
	    ((IBeginProcessing) target).beginProcessing(processingInfo);
	}
    }

    public void stopProcessing() {
	if (target instanceof IStartStop) {
	    ((IStartStop) target).stopProcessing();
	}
    }

    public void unload() {
	if (target instanceof ILoadUnload) {
	    ((ILoadUnload)target).unload();
	}
    }
    
    
}
