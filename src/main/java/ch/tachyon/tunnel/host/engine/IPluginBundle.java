package ch.tachyon.tunnel.host.engine;

import ch.tachyon.tunnel.host.effect.IEffect;

import java.util.List;

/**
 * A loaded jar of plug-ins.
 **/
public interface IPluginBundle {

    /**
     * Returns an effect for every plug-in the bundle lists that can be served through one of the host interfaces.
     **/
    List<IEffect> getEffects(List<Class<? extends IEffect>> hostInterfaces);

    /**
     * Returns the effect of the named plug-in class, served through the host interface, or null.
     **/
    <E extends IEffect> E getEffect(Class<E> hostInterface, String className);

    ClassLoader getClassLoader();

    /**
     * Closes the bundle's class loader, which releases the jar.
     **/
    void close();

}
