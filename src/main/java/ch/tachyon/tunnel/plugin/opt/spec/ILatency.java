package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.common.IoDirection;

/**
 * Processing latency information about the effect.
 * 
 *
 */
public interface ILatency {

	/**
	 * Processing latency of the effect in the given direction.
	 */
	double getLatency(IoDirection direction);
}
