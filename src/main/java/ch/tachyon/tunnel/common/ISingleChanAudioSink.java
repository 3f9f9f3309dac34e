package ch.tachyon.tunnel.common;

/**
 * A single-channel sink of float samples.
 **/
public interface ISingleChanAudioSink {

    /**
     * Writes all the samples of the given array.
     **/
    void writeSamples(float[] buffer);

    void close();

}
