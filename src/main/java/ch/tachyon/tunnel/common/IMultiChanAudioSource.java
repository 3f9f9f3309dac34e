package ch.tachyon.tunnel.common;

/**
 * A multi-channel source of float samples, one array per channel.
 **/
public interface IMultiChanAudioSource {

    /**
     * Fills every channel of the given array and returns the number of frames read, fewer than its length at the end
     * of the stream.
     **/
    int readSamples(float[][] buffer);

    AudioStreamFormat getAudioFormat();

    void close();

}
