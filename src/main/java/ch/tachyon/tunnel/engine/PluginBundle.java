package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.utils.ParentLastUrlClassLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * The plugins of one jar, loaded through the jar's own class loader.
 */
public class PluginBundle implements IPluginBundle {

    private final ParentLastUrlClassLoader classLoader;
    private final MtContext mtContext;

    public PluginBundle(ParentLastUrlClassLoader classLoader, MtContext mtContext) {
        this.classLoader = classLoader;
        this.mtContext = mtContext;
    }

    /**
     * The plugins listed by the jar's META-INF/services/ch.tachyon.tunnel.Plugins. A failure to read
     * the list is thrown as an UncheckedIOException.
     */
    @Override
    public List<IEffect> getEffects(List<Class<? extends IEffect>> hostInterfaces) {
        try {
            return PluginsImpl.loadAllPlugins(classLoader, mtContext, hostInterfaces);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public <E extends IEffect> E getEffect(Class<E> hostInterface, String className) {
        return PluginsImpl.loadPlugin(classLoader, mtContext, hostInterface, className);
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public void close() {
        classLoader.close();
    }
}
