package ch.tachyon.tunnel.common;

/**
 * The format of an audio stream: sample rate, number of channels and quantization (bits per sample).
 **/
public class AudioStreamFormat {

    private final double sampleRate;

    private final int channels;

    private final int quantization;

    public AudioStreamFormat(double sampleRate, int channels, int quantization) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.quantization = quantization;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getQuantization() {
        return quantization;
    }

}
