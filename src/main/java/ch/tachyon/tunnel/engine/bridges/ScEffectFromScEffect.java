package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Properties;

/**
 * Wraps a {@link ISimpleEffect} plugin as a
 * {@link ISingleChanEffect}.
 */
public class ScEffectFromScEffect extends PluginToHostWrapper<ISimpleEffect> implements ISingleChanEffect {

    private Rebufferizer rebufferizer = null;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (ISimpleEffect) processingTarget, ISingleChanEffect.class, mtContext, properties);
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);

        // The rebufferizer is rebuilt on every start, sized to the maximum host chunk length.
        // With no rebuffering it is null and samples go straight to the plugin.
        if (super.needsRebuffering(false)) {
            rebufferizer = new Rebufferizer(getActualMaxChunkLength(info), getActualChunkLength());
        } else {
            rebufferizer = null;
        }
    }

    /**
     * The reported latency includes the delay added by rebufferizing, when it is used.
     */
    @Override
    public int getLatency() {
        if (rebufferizer == null) {
            return super.getLatency(IoDirection.OUTPUT);
        } else {
            return super.getLatency(IoDirection.OUTPUT) + rebufferizer.getLatency();
        }
    }

    @Override
    public void process(float[] samples) {
        beginIfWorth();

        if (rebufferizer != null) {
            // The host block is processed in place. Every full fixed chunk is run through the
            // plugin and handed back, and then exactly samples.length samples are read back into
            // the same array.
            rebufferizer.submitVariable(samples);
            for (float[] fixed = rebufferizer.retrieveFixed(); fixed != null; fixed = rebufferizer.retrieveFixed()) {
                processingTarget.process(fixed);
                rebufferizer.submitFixed(fixed);
            }
            rebufferizer.retrieveVariable(samples);
        } else {
            processingTarget.process(samples);
        }

        super.processed(samples.length);
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        rebufferizer = null;
    }

}
