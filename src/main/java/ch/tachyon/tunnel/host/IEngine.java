package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.File;
import java.net.URL;

/**
 * The engine gives access to the plug-in bundles.
 * <p>
 * The engine is instantiated reflectively through its public no-argument constructor.
 **/
public interface IEngine {

    /**
     * Load a plugin bundle from a file.
     * 
     * @param jarFile
     *            a file containing the bundle
     * @param external
     *            whether the bundle is external
     * 
     * @return an instance of a class implementing the <code>IPluginBundle</code>, or throws an exception.
     **/
    IPluginBundle loadPluginBundle(File jarFile, boolean external);

    /**
     * Load a plugin bundle from an URL.
     * 
     * @param jarUrl
     *            an URL containing the bundle
     * @param external
     *            whether the bundle is external
     * 
     * @return an instance of a class implementing the <code>IPluginBundle</code>, or throws an exception.
     **/
    IPluginBundle loadPluginBundle(URL jarUrl, boolean external);

    /**
     * Instantiates a static plug-in.
     *
     * @param communicationInterface
     *            the inteface the host will use to talk to the plug-in
     * @param pluginTemplate
     *            an <code>IPlugin</code> class.
     * 
     * @return an instance of <code>Class&lt;I&gt;</code>
     **/
    <I extends IEffect, E extends IPlugin> I getStaticPlugin(Class<I> communicationInterface,
                    Class<E> pluginTemplate);

    /**
     * Returns an instance of an <code>IMtContext</code>.
     * 
     * @return an instance of an <code>IMtContext</code>
     **/
    IMtContext getStaticMtcontext();

    /**
     * Returns an instance of an <code>IStorage</code>.
     * 
     * @return an instance of an <code>IStorage</code>
     **/
    IStorage getStorage();

}
