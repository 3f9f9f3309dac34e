/*
 * Collects written multi-channel buffers in order, and toArray concatenates them per channel into
 * one array. The first write fixes the channel count. Later writes must match that count, and each
 * buffer must have channels of equal length.
 */
package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

import java.util.ArrayList;
import java.util.List;

/**
 * A sink that writes into a 2-dimensional arrays.
 **/
public class MultiChanArraySink implements IMultiChanAudioSink {

    /**
     * Holds the written buffers themselves in write order, so toArray uses their contents as they
     * are at the time it is called.
     */
    private final List<float[][]> data;

    private int nbChannels;

    private int length;

    public MultiChanArraySink() {
        data = new ArrayList<float[][]>();
    }

    @Override
    public void writeSamples(float[][] buffer) {
        if (nbChannels == 0) nbChannels = buffer.length;
        else if (nbChannels != buffer.length) throw new IllegalArgumentException(
                        "The written samples do not have the same number of channels");

        for (int ithChannel = 0, nbFrames = 0; ithChannel < nbChannels; ithChannel++) {
            if (ithChannel == 0) nbFrames = buffer[0].length;
            else if (nbFrames != buffer[ithChannel].length)
                throw new IllegalArgumentException("The array does not have the same number of samples in all channels");
        }

        data.add(buffer);

        // Frames are counted from channel 0, which is valid because all channels were just checked
        // to be equal in length.
        length += buffer[0].length;
    }

    /**
     * Return an array with all the data, or a single empty channel if nothing was written.
     **/
    public float[][] toArray() {
        if (length == 0) return new float[1][0];
        float[][] result = new float[nbChannels][length];

        int offset = 0;
        for (float[][] buffer : data) {
            int bufferLength;
            for (int ithChannel = 0; ithChannel < nbChannels; ithChannel++) {
                bufferLength = buffer[ithChannel].length;
                System.arraycopy(buffer[ithChannel], 0, result[ithChannel], offset, bufferLength);
            }
            // Each buffer is placed after the frames before it: writes of 512 then 256 frames put
            // the second at offset 512, for 768 frames in total.
            offset += buffer[0].length;
        }

        return result;
    }

    @Override
    public void close() {
        // nop
    }

}
