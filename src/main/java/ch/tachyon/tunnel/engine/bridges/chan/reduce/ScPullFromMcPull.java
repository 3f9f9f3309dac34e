/*
 * Exposes a multichannel pull effect as a single-channel pull effect. On each process call the
 * output buffer becomes the only row of mcSamples, and the target reads its input through
 * McSourceFromScSource, which wraps the mono source as a one-channel source. The sample count
 * returned is whatever the target returns.
 */
package ch.tachyon.tunnel.engine.bridges.chan.reduce;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;

public class ScPullFromMcPull extends ScFromMcBase<ISingleChanPullEffect, IPullEffect> implements ISingleChanPullEffect {
    
    
    private IMultiChanAudioSource mcSource;

    
    @Override
    public Class<? extends IEffect> getInterface() {
        return ISingleChanPullEffect.class;
    }
 
    
    @Override
    public boolean canWriteFasterThanRead() {
        return target.canWriteFasterThanRead();
    }
    

    @Override
    public int process(ISingleChanAudioSource source, float[] output) {
        mcSamples[0] = output;
        // The wrapper is built from the source of the first call after start and reused until
        // stopProcessing() clears it.
        if (mcSource == null) {
            mcSource = new McSourceFromScSource(source);
        }
        return target.process(mcSource, mcSamples);
    }
    
    
    @Override
    public void stopProcessing() {
        super.stopProcessing();
        mcSource = null;
    }
    
    
    /**
     * Presents a single-channel source as a one-channel multichannel source; reads fill row 0 and
     * return the mono source's count.
     */
    static class McSourceFromScSource implements IMultiChanAudioSource {
        
        private final ISingleChanAudioSource target;
        
        
        public McSourceFromScSource(ISingleChanAudioSource target) {
            this.target = target;
        }


        @Override
        public AudioStreamFormat getAudioFormat() {
            return target.getAudioFormat();
        }


        @Override
        public int readSamples(float[][] output) {
            // Callers must pass exactly one row; only row 0 is read into.
            assert output.length == 1;
            return target.readSamples(output[0]);
        }


        @Override
        public void close() {
            target.close();
        }
    }
}
