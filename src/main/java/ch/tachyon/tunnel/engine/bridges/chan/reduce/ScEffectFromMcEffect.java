/*
 * Exposes a multichannel simple effect as a single-channel effect by passing the mono buffer as
 * the only row of a one-row array.
 */
package ch.tachyon.tunnel.engine.bridges.chan.reduce;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;

public class ScEffectFromMcEffect extends ScFromMcBase<ISingleChanEffect, ISimpleEffect> implements ISingleChanEffect {

    @Override
    public Class<? extends IEffect> getInterface() {
        return ISingleChanEffect.class;
    }
 
    
    @Override
    public int getLatency() {
        return target.getLatency();
    }
    

    @Override
    public void process(float[] samples) {
        // mcSamples exists only between startProcessing() and stopProcessing(), and it is reused
        // on each call rather than allocated.
        mcSamples[0] = samples;
        target.process(mcSamples);
    }
}
