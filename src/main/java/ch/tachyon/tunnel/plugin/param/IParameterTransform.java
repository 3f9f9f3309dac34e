package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Transformation between the internal value of a parameter and the value shown to the host.
 * 
 *
 */
public interface IParameterTransform {

	/**
	 * Internal value to shown value.
	 */
	<E extends Number> E transform(E value, IProcessingInfo processingInfo);

	/**
	 * Shown value to internal value.
	 */
	<E extends Number> E untransform(E value, IProcessingInfo processingInfo);
}
