/*
 * Common base for adapters that expose a multichannel effect as a single-channel one. Almost every
 * IEffect call is forwarded to the target set by init(), so init() must come before anything else.
 * load() and startProcessing() reject any info that does not report exactly one channel.
 * startProcessing() allocates the one-row mcSamples array that subclasses fill on each process
 * call, and stopProcessing() releases it.
 */
package ch.tachyon.tunnel.engine.bridges.chan.reduce;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.List;

public abstract class ScFromMcBase<SC extends IEffect, MC extends IEffect> implements IEffect {
    
    protected MC target;
    
    /**
     * One-row array wrapping the current mono buffer; it is null outside
     * startProcessing()/stopProcessing().
     */
    protected float[][] mcSamples;    // used to reduce pressure on the GC in process()

    
    public void init(MC target) {
        this.target = target;
    }

    
    @Override
    public String getName() {
        return target.getName();
    }

    
    @Override
    public String getCategory() {
        return target.getCategory();
    }


    @Override
    public String getClassName() {
        return target.getClassName();
    }


    @Override
    public abstract Class<? extends IEffect> getInterface();


    @Override
    public List<IParameter> getParameters() {
        return target.getParameters();
    }
    

    @Override
    public String getDescription() {
        return target.getDescription();
    }
    

    @Override
    public Reader getDocumentation() {
        return target.getDocumentation();
    }


    @Override
    public <E extends Annotation> E getAnnotation(Class<E> annoType) {
        return target.getAnnotation(annoType);
    }
    

    @Override
    public void load(IProcessingInfo info) {
        // Throws IllegalArgumentException, with no message, before the target sees the info.
        if (info.getNumberOfChannels() != 1) {
            throw new IllegalArgumentException();
        }
        target.load(info);
    }
    
    
    @Override
    public Object createControlPanel() {
        return target.createControlPanel();
    }

    
    @Override
    public void showGui(Object parent, IGuiListener listener) {
        target.showGui(parent, listener);
    }
    

    @Override
    public void hideGui() {
        target.hideGui();
    }
    
    
    @Override
    public <P, T> void setParameterValue(ParameterDefinition<P, T> parameter, T value) {
        target.setParameterValue(parameter, value);
    }

    
    @Override
    public <P, T> T getParameterValue(ParameterDefinition<P, T> parameter) {
        return target.getParameterValue(parameter);
    }
    
    
    @Override
    public void setParameterValue(String name, Object value) {
        target.setParameterValue(name, value);
    }
    
    
    @Override
    public Object getParameterValue(String name) {
        return target.getParameterValue(name);
    }
    

    @Override
    public int getPreferredChunkLength() {
        return target.getPreferredChunkLength();
    }

    
    @Override
    public void startProcessing(IProcessingInfo info) {
        // Same one-channel check as load().
        if (info.getNumberOfChannels() != 1) {
            throw new IllegalArgumentException();
        }
        target.startProcessing(info);
        // Allocated only after the target starts successfully; if the target throws, mcSamples
        // stays unset.
        mcSamples = new float[1][];
    }
    

    @Override
    public long getAdditionalInputFrames() {
        return target.getAdditionalInputFrames();
    }


    @Override
    public boolean requiresSamplesBeforeOrAfter() {
        return target.requiresSamplesBeforeOrAfter();
    }


    @Override
    public long getRequiredSamplesBefore() {
        return target.getRequiredSamplesBefore();
    }


    @Override
    public long getRequiredSamplesAfter() {
        return target.getRequiredSamplesAfter();
    }


    @Override
    public double getTimeChange() {
        return target.getTimeChange();
    }


    @Override
    public long getProcessedFrames() {
        return target.getProcessedFrames();
    }


    @Override
    public void stopProcessing() {
        // The target is stopped first, and the array is dropped afterwards.
        target.stopProcessing();
        mcSamples = null;
    }
    

    @Override
    public void unload() {
        target.unload();
    }
}
