package ch.tachyon.tunnel.engine.bridges.chan.expand;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;

/**
 * Creates additional targets based on the mother target.
 * <p>This can be used for multi-threaded plugin bridges, that need
 * to create copies of a target plugin.
 */
public interface IScEffectFactory<SC extends IEffect> {

	public SC create(SC reference, IProcessingInfo rootInfo);

}
