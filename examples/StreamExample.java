import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.host.MultiChanArraySink;
import ch.tachyon.tunnel.host.MultiChanArraySource;
import ch.tachyon.tunnel.host.StreamProcessor;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.param.Range;

/**
 * Filters a two-channel signal through a gain plug-in with a StreamProcessor.
 * Run after the build: java -cp target/classes examples/StreamExample.java
 */
public class StreamExample {

    /** A single-channel gain: the engine runs one instance per channel. */
    public static class Gain implements ISimpleEffect {

        private double gain = 1.0;

        @Range(minValue = 0.0, maxValue = 4.0)
        public double getGain() {
            return gain;
        }

        public void setGain(double gain) {
            this.gain = gain;
        }

        @Override
        public void process(float[] data) {
            for (int i = 0; i < data.length; i++)
                data[i] *= gain;
        }
    }

    public static void main(String[] args) {
        int length = 10000;
        float[][] input = new float[2][length];
        for (int i = 0; i < length; i++) {
            input[0][i] = (float) Math.sin(i * 0.01);
            input[1][i] = (float) Math.cos(i * 0.01);
        }

        StreamProcessor processor = new StreamProcessor(44100, 2, length);
        processor.setCallbackInfo(length, null);
        IPullEffect effect = processor.getPlugin(Gain.class);
        effect.setParameterValue("gain", 0.5);
        IMultiChanAudioSource output = processor.filter(new MultiChanArraySource(input, 44100), effect);

        // The sink keeps the arrays it is given, so each chunk is written as a copy of its own.
        MultiChanArraySink sink = new MultiChanArraySink();
        float[][] buffer = new float[2][1024];
        for (int n = output.readSamples(buffer); n > 0; n = output.readSamples(buffer)) {
            float[][] chunk = new float[2][n];
            for (int c = 0; c < 2; c++)
                System.arraycopy(buffer[c], 0, chunk[c], 0, n);
            sink.writeSamples(chunk);
        }
        float[][] result = sink.toArray();

        for (int i = 0; i < 5; i++)
            System.out.printf("frame %d: in (%.4f, %.4f) -> out (%.4f, %.4f)%n", i * 100, input[0][i * 100],
                    input[1][i * 100], result[0][i * 100], result[1][i * 100]);
        System.out.printf("%d frames out of %d, progress %.0f%%%n", result[0].length, processor.getOutputLength(),
                processor.getProgressPercent());
    }
}
