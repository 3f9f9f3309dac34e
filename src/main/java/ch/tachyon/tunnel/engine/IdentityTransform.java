/*
 * Provides one shared, stateless transform whose two directions both return the value unchanged,
 * so a parameter's shown value equals its stored value.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;

/**
 * The transform of parameters without a @Transform: values are shown as they are.
 */
public class IdentityTransform implements IParameterTransform {

    /**
     * The processing info is never read, so this single instance can serve every parameter and
     * every stream.
     */
    private static final IdentityTransform instance = new IdentityTransform();

    private IdentityTransform() {
    }

    public static IdentityTransform getInstance() {
        return instance;
    }

    @Override
    public <E extends Number> E transform(E value, IProcessingInfo processingInfo) {
        return value;
    }

    @Override
    public <E extends Number> E untransform(E value, IProcessingInfo processingInfo) {
        return value;
    }
}
