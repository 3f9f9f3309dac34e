/*
 * Adapts between variable-sized and fixed-sized multi-channel float blocks, with two queues per
 * channel. Data enters through submitVariable and leaves in chunks of exactly targetOutputSize
 * through retrieveFixed. Processed chunks come back through submitFixed and are drawn out in
 * caller-chosen sizes with retrieveVariable.
 */
package ch.tachyon.tunnel.engine.utils;

public class McRebufferizer {

    private final FloatQueue[] inBuffers;
    private final FloatQueue[] outBuffers;
    private final float[][] output;
    private final int targetChunkSize;

    public McRebufferizer(int nbChans, int maxInputSize, int targetOutputSize) {

        this.targetChunkSize = targetOutputSize;
        this.inBuffers = new FloatQueue[nbChans];
        for (int i = 0; i < nbChans; i++) {
            this.inBuffers[i] = new FloatQueue(maxInputSize + targetOutputSize);
        }
        this.output = new float[nbChans][targetOutputSize];
        this.outBuffers = new FloatQueue[nbChans];
        for (int i = 0; i < nbChans; i++) {
            // Output queues start with targetOutputSize zeros, so retrieveVariable can return data
            // before the first processed chunk arrives; this prefill is the latency getLatency
            // reports.
            this.outBuffers[i] = new FloatQueue(targetOutputSize, maxInputSize + targetOutputSize);
        }
    }

    public void submitVariable(float[][] input) {
        for (int i = 0; i < input.length; i++) {
            inBuffers[i].pushArray(input[i]);
        }
    }

    public float[][] retrieveFixed() {

        // Only channel 0's fill is checked, so every channel must receive the same lengths. The
        // returned arrays are reused and overwritten by the next call, and null means not enough
        // input yet.
        if (inBuffers[0].getSize() >= targetChunkSize) {
            for (int i = 0; i < inBuffers.length; i++) {
                inBuffers[i].popArray(output[i]);
            }
            return output;
        }

        return null;
    }

    public void submitFixed(float[][] input) {
        for (int i = 0; i < input.length; i++) {
            outBuffers[i].pushArray(input[i]);
        }
    }

    public void retrieveVariable(float[][] target) {
        // The length of each target row decides how many values are popped from that channel.
        for (int i = 0; i < target.length; i++) {
            outBuffers[i].popArray(target[i]);
        }
    }

    public int getLatency() {
        return targetChunkSize;
    }

    public int getTargetSize() {
        return targetChunkSize;
    }
}
