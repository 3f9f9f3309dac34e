package ch.tachyon.tunnel.host;

import java.util.BitSet;

/**
 * The processing settings the host provides to a plug-in: channels, sample rate, quantization, length and chunk
 * length negotiation.
 **/
public interface IProcessingInfo {

    int getNumberOfChannels();

    BitSet getChannels();

    double getSampleRate();

    int getQuantization();

    int getMaxChunkLength(int pluginOptimalChunkLength);

    int getHostPreferredChunkLength();

    /**
     * The plugin passes its optimal length; the returned value is the fixed chunk length the host
     * settles on.
     */
    int negociateFixedChunkLength(int pluginOptimalChunkLength);

    long getLength();

}
