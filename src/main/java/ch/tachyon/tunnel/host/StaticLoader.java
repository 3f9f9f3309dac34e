package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

/**
 * An access point to static plug-ins and the multi-threading context of the engine.
 **/
public class StaticLoader {

    /**
     * Instantiates a plugin.
     * 
     * @param communicationInterface
     *            a class implementing an effect of the <code>IEffect</code> interface
     * @param pluginTemplate
     *            an <code>IPlugin</code> class.
     * 
     * @return an instance of <code>Class&lt;I&gt;</code>
     **/
    public static <I extends IEffect, E extends IPlugin> I getPlugin(Class<I> communicationInterface,
                    Class<E> pluginTemplate) {
        // Each call goes to the engine, which is created reflectively on first use; a failure to
        // create it throws an IllegalStateException.
        return EngineResolver.getEngine().getStaticPlugin(communicationInterface, pluginTemplate);
    }

    /**
     * Returns an <code>IMtContext</code>.
     * 
     * @return an <code>IMtContext</code>
     **/
    public static IMtContext getMtcontext() {
        // Returns whatever context the shared engine provides.
        return EngineResolver.getEngine().getStaticMtcontext();
    }

}
