package ch.tachyon.tunnel.common;

/**
 * A single-channel source of float samples.
 **/
public interface ISingleChanAudioSource {

    /**
     * Fills the given array and returns the number of frames read, fewer than its length at the end of the stream.
     **/
    int readSamples(float[] buffer);

    AudioStreamFormat getAudioFormat();

    void close();

}
