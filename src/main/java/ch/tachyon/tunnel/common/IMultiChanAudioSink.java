package ch.tachyon.tunnel.common;

/**
 * A multi-channel sink of float samples, one array per channel.
 **/
public interface IMultiChanAudioSink {

    /**
     * Writes all the frames of the given array.
     **/
    void writeSamples(float[][] buffer);

    void close();

}
