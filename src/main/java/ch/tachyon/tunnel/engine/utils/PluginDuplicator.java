/*
 * Makes a second instance of a plugin using the first strategy that applies: the plugin's own
 * duplicate(info) if it is IDuplicatable, its public clone() if it is Cloneable, and otherwise a
 * fresh instance from the no-arg constructor whose member values are copied over through reader
 * and writer methods.
 */
package ch.tachyon.tunnel.engine.utils;

import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;

import java.lang.reflect.Method;

public class PluginDuplicator {

    @SuppressWarnings("unchecked")
    public static <E extends IPlugin> E prepareCopy(E plugin, IProcessingInfo info) {

        // plugin is IDuplicatable -> let it create its own copy
        if (plugin instanceof IDuplicatable) {
            return (E) ((IDuplicatable) plugin).duplicate(info);
        }

        // plugin is Cloneable -> clone instance
        if (plugin instanceof Cloneable) {
            try {
                // clone() is looked up as a public method, so a class that only inherits the
                // protected Object.clone fails here with IllegalStateException.
                Method cloneMethod = plugin.getClass().getMethod("clone");
                return (E) cloneMethod.invoke(plugin);
            } catch (Exception ex) {
                throw new IllegalStateException("Plugin " + plugin + " is Cloneable but the clone() method could not be invoked successfully", ex);
            }
        }

        // plugin is another kind -> create new instance and copy parameters

        E copy;
        try {
            // Needs an accessible no-arg constructor, and both reflection failures become
            // IllegalStateException.
            copy = (E) plugin.getClass().newInstance();
        } catch (InstantiationException ex) {
            throw new IllegalStateException("Could not instanciate a plugin " + plugin + " with the public no-arg constructor", ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Could not instanciate a plugin " + plugin + " with the public no-arg constructor", ex);
        }

        // load runs before any member value is copied in, so the copied values are written last.
        if (copy instanceof ILoadUnload) {
            ((ILoadUnload) copy).load(info);
        }

        try {
            // Each member's value is read from the original and the same reference is handed to
            // the copy's writer; any failure aborts the whole copy.
            for (MemberInfo property : new ClassInfo(plugin.getClass()).getMembers()) {
                Object value = property.getReader().invoke(plugin);
                property.getWriter().invoke(copy, value);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot copy plugin's parameter to another instance", ex);
        }

        return copy;
    }
}
