package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * An effect that needs input frames before the first and after the last frame of the input.
 * 
 *
 */
public interface IRequiredBeforeAfter {

	long getRequiredSamplesBefore(IProcessingInfo processingInfo);

	long getRequiredSamplesAfter(IProcessingInfo processingInfo);
}
