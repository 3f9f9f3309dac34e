/*
 * Holds the audio settings a host passes to a plug-in as plain mutable fields with setters, and
 * decides chunk lengths. The fixed chunk length is either a concrete value or a marker at or below
 * LENGTH_ANY. For a marker, negociateFixedChunkLength replaces it with the smaller of the maximum
 * and the plug-in's optimum, then keeps that result. Equality and hashing cover all fields.
 * Cloning is shallow, so a clone shares the channels BitSet with the original.
 */
package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.AudioStreamFormat;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A <code>IProcessingInfo</code> implementation entirely controlled by the host.
 **/
public class ProcessingInfo implements IProcessingInfo, Cloneable, Serializable {

    /**
     * A fixed chunk length at or below this value lets the chunk length be negotiated with the plugin.
     **/
    public static final int LENGTH_ANY = -2;

    /**
     * This constant represents an unknown length.
     **/
    public static final int LENGTH_UNKNOWN = -1;

    private int numberOfChannels;

    /**
     * The constructor sets bits 0 to numberOfChannels-1. setNumberOfChannels and setChannels do
     * not update each other, so the two can disagree.
     */
    private BitSet channels;

    private double sampleRate;

    private int quantization;

    private long length;

    private int maxChunkLength;

    private int fixedChunkLength;

    /**
     * Constructs a processing info stub with a given format and a given chunk length: the specified chunk length will
     * be both the maximum and the fixed chunk length, and the length is unknown.
     **/
    public ProcessingInfo(int numberOfChannels, double sampleRate, int quantization, int chunkLength) {
        // Because the same value is used as both maximum and fixed length, negotiation happens
        // only if chunkLength is at or below LENGTH_ANY.
        this(numberOfChannels, sampleRate, quantization, LENGTH_UNKNOWN, chunkLength, chunkLength);
    }

    /**
     * Constructs a processing info stub with all the fields.
     **/
    public ProcessingInfo(int numberOfChannels, double sampleRate, int quantization, long length, int maxChunkLength,
                    int fixedChunkLength) {
        this.numberOfChannels = numberOfChannels;
        this.sampleRate = sampleRate;
        this.quantization = quantization;
        this.length = length;
        this.maxChunkLength = maxChunkLength;
        this.fixedChunkLength = fixedChunkLength;
        this.channels = new BitSet();
        // BitSet.set(from, to) excludes the upper bound, so 2 channels set bits 0 and 1.
        this.channels.set(0, numberOfChannels);
    }

    @Override
    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    @Override
    public BitSet getChannels() {
        return channels;
    }

    public void setChannels(BitSet channels) {
        this.channels = channels;
    }

    @Override
    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public int getQuantization() {
        return quantization;
    }

    public void setQuantization(int quantization) {
        this.quantization = quantization;
    }

    @Override
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getMaxChunkLength() {
        return maxChunkLength;
    }

    @Override
    public int getMaxChunkLength(int pluginOptimalChunkLength) {
        // Ignores the plug-in's optimum and returns the host maximum.
        return maxChunkLength;
    }

    public void setMaxChunkLength(int maxChunkLength) {
        this.maxChunkLength = maxChunkLength;
    }

    public int getFixedChunkLength() {
        return fixedChunkLength;
    }

    @Override
    public int getHostPreferredChunkLength() {
        // Raises any negotiation marker below LENGTH_UNKNOWN to -1, so callers see -1 both for
        // "any" and for unknown: -2 returns -1, and 1024 returns 1024.
        return Math.max(LENGTH_UNKNOWN, fixedChunkLength);
    }

    @Override
    public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
        // Negotiates only once, because after the first call stores a concrete value, later calls
        // return it unchanged. For example, a maximum of 4096 with a fixed length of LENGTH_ANY
        // and an optimum of 8192 stores 4096; a following call with 512 still returns 4096.
        if (fixedChunkLength <= LENGTH_ANY) fixedChunkLength = Math.min(maxChunkLength, pluginOptimalChunkLength);
        return fixedChunkLength;
    }

    public void setFixedChunkLength(int fixedChunkLength) {
        this.fixedChunkLength = fixedChunkLength;
    }

    public static AudioStreamFormat toAudioFormat(IProcessingInfo info) {
        // Builds a stream format from any IProcessingInfo, using only its sample rate, channel
        // count and quantization.
        return new AudioStreamFormat(info.getSampleRate(), info.getNumberOfChannels(), info.getQuantization());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((channels == null) ? 0 : channels.hashCode());
        result = prime * result + fixedChunkLength;
        // Folds the 64-bit length into an int by XORing its two halves, as Long.hashCode does;
        // sampleRate is folded the same way from its bit pattern.
        result = prime * result + (int) (length ^ (length >>> 32));
        result = prime * result + maxChunkLength;
        result = prime * result + numberOfChannels;
        result = prime * result + quantization;
        long temp;
        temp = Double.doubleToLongBits(sampleRate);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ProcessingInfo other = (ProcessingInfo) obj;
        if (channels == null) {
            if (other.channels != null) return false;
        } else if (!channels.equals(other.channels)) return false;
        if (fixedChunkLength != other.fixedChunkLength) return false;
        if (length != other.length) return false;
        if (maxChunkLength != other.maxChunkLength) return false;
        if (numberOfChannels != other.numberOfChannels) return false;
        if (quantization != other.quantization) return false;
        // Compares raw double bits, so NaN equals NaN and 0.0 differs from -0.0, which matches
        // hashCode.
        if (Double.doubleToLongBits(sampleRate) != Double.doubleToLongBits(other.sampleRate)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "ProcessingInfo [numberOfChannels=" + numberOfChannels + ", sampleRate=" + sampleRate + ", length="
                        + length + ", maxChunkLength=" + maxChunkLength + ", fixedChunkLength=" + fixedChunkLength
                        + "]";
    }

    @Override
    public ProcessingInfo clone() {
        try {
            return (ProcessingInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new InternalError();
        }
    }

}
