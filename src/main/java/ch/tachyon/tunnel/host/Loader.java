package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.host.engine.IPluginBundle;

import java.io.File;
import java.net.URL;

/**
 * The central access point for the plug-in bundles.
 **/
public class Loader {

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
    public static IPluginBundle loadPluginBundle(File jarFile, boolean external) {
        // The engine is created reflectively on first use, so a failure to instantiate it surfaces
        // here as an IllegalStateException.
        return EngineResolver.getEngine().loadPluginBundle(jarFile, external);
    }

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
    public static IPluginBundle loadPluginBundle(URL jarUrl, boolean external) {
        // Same path as the file variant; only the bundle location type differs.
        return EngineResolver.getEngine().loadPluginBundle(jarUrl, external);
    }

}
