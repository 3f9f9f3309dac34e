/*
 * Lets a single-channel in-place effect act as a push effect: the target processes the caller's
 * buffer in place, then the first count samples go to the sink. Lifecycle and timing callbacks
 * come from the base class.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

public class BridgeScSimpleAsPush
    extends BridgeScSimpleBase
    implements IPushEffect, IDuplicatable, ILoadUnload, IStartStop,
		   IBeginProcessing, IHasSerialSections, ITimeLocal {

    public BridgeScSimpleAsPush(ISimpleEffect target) {
	super(target);
    }

    public void process(float[] audio, int count, ISingleChanAudioSink sink) {
	// The target always processes the full array, even when count is smaller.
	target.process(audio);
	// A full buffer is written as is. Otherwise, for example count 100 in a 256-sample array, the
	// first 100 samples are copied into a new array so the sink gets exactly 100. With a count of
	// zero or less, nothing is written.
	if (audio.length == count) {
	    sink.writeSamples(audio);
	} else if (count > 0) {
	    float output[] = new float[count];
	    System.arraycopy(audio, 0, output, 0, count);
	    sink.writeSamples(output);
	}
    }

    /**
     * Wraps the copy from PluginDuplicator.prepareCopy in a new bridge of this class.
     */
    public BridgeScSimpleAsPush duplicate(IProcessingInfo processingInfo) {
	ISimpleEffect targetClone = PluginDuplicator.prepareCopy(target, processingInfo);		
	return new BridgeScSimpleAsPush(targetClone);
    }
}
