package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.storage.XmlStorage;
import ch.tachyon.tunnel.engine.utils.ParentLastUrlClassLoader;
import ch.tachyon.tunnel.host.IEngine;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The engine behind Loader, StaticLoader and Storage, created by name by EngineResolver. Static
 * plugins and every bundle share its one multi-threading context.
 */
public class Engine implements IEngine {

    private final MtContext mtContext = new MtContext();
    private final IStorage storage = new XmlStorage();

    public Engine() {
    }

    /**
     * @throws IllegalArgumentException if the file does not exist
     */
    @Override
    public IPluginBundle loadPluginBundle(File jarFile, boolean external) {
        if (!jarFile.exists()) {
            throw new IllegalArgumentException("Plugin bundle not found: " + jarFile);
        }
        try {
            return loadPluginBundle(jarFile.toURI().toURL(), external);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * An external bundle is loaded parent-last, so its own classes win over the host's; otherwise
     * the host's classes come first.
     */
    @Override
    public IPluginBundle loadPluginBundle(URL jarUrl, boolean external) {
        return new PluginBundle(new ParentLastUrlClassLoader(new URL[] { jarUrl }, external), mtContext);
    }

    @Override
    public <I extends IEffect, E extends IPlugin> I getStaticPlugin(Class<I> communicationInterface,
            Class<E> pluginTemplate) {
        return PluginsImpl.getPlugin(communicationInterface, pluginTemplate, mtContext);
    }

    @Override
    public IMtContext getStaticMtcontext() {
        return mtContext;
    }

    @Override
    public IStorage getStorage() {
        return storage;
    }
}
