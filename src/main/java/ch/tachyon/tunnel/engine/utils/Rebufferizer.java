package ch.tachyon.tunnel.engine.utils;

/**
 * Converts between variable-size and fixed-size single-channel blocks, with one queue in each
 * direction. The single-channel twin of {@link McRebufferizer}.
 */
public class Rebufferizer {

    private final FloatQueue inBuffer;
    private final FloatQueue outBuffer;
    private final float[] output;
    private final int targetChunkSize;

    public Rebufferizer(int maxInputSize, int targetOutputSize) {
        this.targetChunkSize = targetOutputSize;
        this.inBuffer = new FloatQueue(maxInputSize + targetOutputSize);
        this.output = new float[targetOutputSize];
        // The output queue starts with one chunk of zeros: this is the latency.
        this.outBuffer = new FloatQueue(targetOutputSize, maxInputSize + targetOutputSize);
    }

    public void submitVariable(float[] input) {
        inBuffer.pushArray(input);
    }

    /**
     * Returns the next fixed chunk, or null until a whole chunk is there. The same array is
     * returned on every call.
     */
    public float[] retrieveFixed() {
        if (inBuffer.getSize() >= targetChunkSize) {
            inBuffer.popArray(output);
            return output;
        }
        return null;
    }

    public void submitFixed(float[] input) {
        outBuffer.pushArray(input);
    }

    public void retrieveVariable(float[] target) {
        outBuffer.popArray(target);
    }

    public int getLatency() {
        return targetChunkSize;
    }

    public int getTargetSize() {
        return targetChunkSize;
    }
}
