/*
 * Serves a fixed two-dimensional array, indexed by channel then frame, as a pull source. Each read
 * hands out the next consecutive range of frames until the array is exhausted, after which reads
 * return 0. The constructor rejects channels of differing lengths.
 */
package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/**
 * A pull float source implementation based on a 2-dimensional array.
 **/
public class MultiChanArraySource implements IMultiChanAudioSource {

    private final float[][] array;

    private final AudioStreamFormat format;

    private int offset;

    public MultiChanArraySource(float[][] buffer, double sampleRate) {
        // Defaults the quantization to 24 bits.
        this(buffer, sampleRate, 24);
    }

    public MultiChanArraySource(float[][] buffer, double sampleRate, int quantization) {
        array = buffer;
        format = new AudioStreamFormat(sampleRate, buffer.length, quantization);
        for (int ithChannel = 0, nbFrames = 0; ithChannel < buffer.length; ithChannel++) {
            if (ithChannel == 0) nbFrames = buffer[0].length;
            else if (nbFrames != buffer[ithChannel].length)
                throw new IllegalArgumentException("The number of samples must be the same in all channels");
        }
    }

    @Override
    public AudioStreamFormat getAudioFormat() {
        return format;
    }

    @Override
    public int readSamples(float[][] buffer) {
        // Copies the smaller of the remaining frames and the length of the destination's channel
        // 0. For example, 1000 frames read with 384-frame buffers yield 384, 384, 232, then 0.
        int toCopy = Math.min(array[0].length - offset, buffer[0].length);

        if (toCopy == 0) return 0;

        for (int ithChannel = 0; ithChannel < array.length; ithChannel++)
            System.arraycopy(array[ithChannel], offset, buffer[ithChannel], 0, toCopy);

        offset += toCopy;

        return toCopy;
    }

    @Override
    public void close() {
        // nop
    }

}
