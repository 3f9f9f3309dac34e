/*
 * Exposes a multichannel push effect as a single-channel push effect. The input becomes the only
 * row of mcSamples, and the target writes through McSinkFromScSink, which passes row 0 of each
 * block on to the mono sink.
 */
package ch.tachyon.tunnel.engine.bridges.chan.reduce;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;

public class ScPushFromMcPush extends ScFromMcBase<ISingleChanPushEffect, IPushEffect> implements ISingleChanPushEffect {
    
    private IMultiChanAudioSink mcSink;

    
    @Override
    public Class<? extends IEffect> getInterface() {
        return ISingleChanPushEffect.class;
    }
 
    
    @Override
    public boolean canWriteFasterThanRead() {
        return target.canWriteFasterThanRead();
    }

    
    @Override
    public void process(float[] input, int length, ISingleChanAudioSink sink) {
        mcSamples[0] = input;
        // The wrapper is built around the sink of the first call after start and kept until
        // stopProcessing() clears it.
        if (mcSink == null) {
            mcSink = new McSinkFromScSink(sink);
        }
        target.process(mcSamples, length, mcSink);
    }


    @Override
    public void stopProcessing() {
        super.stopProcessing();
        mcSink = null;
    }
    
    
    /**
     * Presents a single-channel sink as a one-channel multichannel sink; close() is forwarded.
     */
    static class McSinkFromScSink implements IMultiChanAudioSink {
        
        private final ISingleChanAudioSink target;
        
        
        public McSinkFromScSink(ISingleChanAudioSink target) {
            this.target = target;
        }


        @Override
        public void writeSamples(float[][] samples) {
            // Blocks must have exactly one row; only row 0 is written.
            assert samples.length == 1;
            target.writeSamples(samples[0]);
        }


        @Override
        public void close() {
            target.close();
        }
    }
}
