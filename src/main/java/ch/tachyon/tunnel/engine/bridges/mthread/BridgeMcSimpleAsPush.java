/*
 * Lets a multichannel in-place effect act as a push effect: the target processes the caller's
 * buffer in place, then the first count frames go to the sink. Lifecycle and timing callbacks come
 * from the base class.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

public class BridgeMcSimpleAsPush
    extends BridgeMcSimpleBase
    implements IMultiChanPushEffect, IDuplicatable, ILoadUnload, IStartStop,
			   IBeginProcessing, IHasSerialSections, ITimeLocal {
    
    public BridgeMcSimpleAsPush(IMultiChanEffect target) {
	super(target);
    }

    /**
     * The target always sees the full buffer, even when count is smaller.
     */
    public void process(float[][] audio, int count, IMultiChanAudioSink sink) {
	target.process(audio);
	// A full buffer is passed on as is. Otherwise, for example count 300 in a 512-frame buffer,
	// each channel's first 300 frames are copied into a new array, so the sink gets exactly 300.
	// Reading audio[0] requires at least one channel.
	if (audio[0].length == count) {
	    sink.writeSamples(audio);
	} else {
	    if (count > 0) {
		float output[][] = new float[audio.length][count];
		for (int chan=0; chan<audio.length; chan++) {
		    System.arraycopy(audio[chan], 0, output[chan], 0, count);
		}
		sink.writeSamples(output);
	    } else {
		// With a count of zero or less, nothing is written to the sink.
		return;
	    }
	}
    }

    public BridgeMcSimpleAsPush duplicate(IProcessingInfo processingInfo) {
	IMultiChanEffect targetClone = PluginDuplicator.prepareCopy(target, processingInfo);		
	return new BridgeMcSimpleAsPush(targetClone);
    }
}
