/*
 * Converts a parameter value between per-second and per-sample-frame scale by multiplying by, or
 * dividing by, the stream's sample rate, keeping the boxed type.
 */
package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Transformation that multiply by the sample rate.
 * 
 *
 */
public class SampleRateTransform implements IParameterTransform {
    
    @SuppressWarnings("unchecked")
	@Override
    public <E extends Number> E transform(E value, IProcessingInfo processingInfo) {
        // Only Float and Double are handled, and any other Number such as Integer throws; Float
        // math uses the rate cast to float, so 0.5f at 44100 Hz becomes 22050.0f.
        if (value instanceof Float)
            return (E)(Float)(value.floatValue() * (float)processingInfo.getSampleRate());
        else if (value instanceof Double)
            return (E)(Double)(value.doubleValue() * processingInfo.getSampleRate());
        else
            throw new UnsupportedOperationException("Number class not supported: " + value.getClass());
    }

    @SuppressWarnings("unchecked")
	@Override
    public <E extends Number> E untransform(E value, IProcessingInfo processingInfo) {
        if (value instanceof Float)
            return (E)(Float)(value.floatValue() / (float)processingInfo.getSampleRate());
        else if (value instanceof Double)
            return (E)(Double)(value.doubleValue() / processingInfo.getSampleRate());
        else
            throw new UnsupportedOperationException("Number class not supported: " + value.getClass());
    }

}
