/*
 * Describes one channel of a multichannel stream to a single-channel effect. It reports one
 * channel, its own index, the total channel count and a BitSet holding only that index, and
 * forwards sample rate, quantization, chunk-length queries and length to the wrapped info
 * unchanged.
 */
package ch.tachyon.tunnel.engine.bridges.chan.expand;

import ch.tachyon.tunnel.host.IProcessingInfo;

import java.util.BitSet;

class OneChanProcessingInfo implements IProcessingInfo, IChanPartInfo {
    
    private final IProcessingInfo target;
    
    private final int chanIndex;
    
    private final int nbChans;
    
    /**
     * Holds only chanIndex. The same instance is returned on every call, so a caller's changes to
     * it stay visible.
     */
    private final BitSet channels;
    
    
    public OneChanProcessingInfo(IProcessingInfo target, int chanIndex, int nbChans) {
        this.target = target;
        this.chanIndex = chanIndex;
        this.nbChans = nbChans;
        this.channels = new BitSet();
        this.channels.set(chanIndex);
    }

    
    @Override
    public int getNumberOfChannels() {
        // Always 1, whatever the wrapped info reports.
        return 1;
    }

    
    @Override
    public double getSampleRate() {
        return target.getSampleRate();
    }

    
    @Override
    public int getQuantization() {
        return target.getQuantization();
    }

    
    @Override
    public int getMaxChunkLength(int pluginOptimalChunkLength) {
        return target.getMaxChunkLength(pluginOptimalChunkLength);
    }

    
    @Override
    public int getHostPreferredChunkLength() {
        return target.getHostPreferredChunkLength();
    }
    
    
    @Override
    public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
        return target.negociateFixedChunkLength(pluginOptimalChunkLength);
    }
    

    @Override
    public long getLength() {
        return target.getLength();
    }


    @Override
    public int getChanIndex() {
        return chanIndex;
    }


    @Override
    public BitSet getChannels() {
        return channels;
    }


    @Override
    public int getTotalNbChannels() {
        return nbChans;
    }
}
