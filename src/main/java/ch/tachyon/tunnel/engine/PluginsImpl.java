/*
 * Turns plugin classes into host-side effects. Class names come from every copy of a service list
 * resource; each class is loaded and instantiated reflectively, and a bridge class from static
 * tables adapts the plugin's processing interface to one of the interfaces the host asks for. The
 * tables map each (plugin interface, host interface) pair to a bridge with a cost, and each
 * single- or multi-channel host interface to a channel expander or reducer that can sit in front
 * of it. For each plugin interface, createEffect lists direct and channel-converted targets, picks
 * the cheapest bridge, lets newConverter insert multi-threading wrappers, and wraps the result in
 * an expander or reducer. The static initializer fills the tables once, and every other method
 * only reads them.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Pair;
import ch.tachyon.tunnel.engine.bridges.McEffectFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcPull;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcPush;
import ch.tachyon.tunnel.engine.bridges.McPushFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPushFromMcPull;
import ch.tachyon.tunnel.engine.bridges.McPushFromMcPush;
import ch.tachyon.tunnel.engine.bridges.ScEffectFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScPull;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScPush;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScPull;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScPush;
import ch.tachyon.tunnel.engine.bridges.chan.expand.IScEffectFactory;
import ch.tachyon.tunnel.engine.bridges.chan.expand.McEffectFromScEffect;
import ch.tachyon.tunnel.engine.bridges.chan.expand.McFromScBase;
import ch.tachyon.tunnel.engine.bridges.chan.expand.McPullFromScPull;
import ch.tachyon.tunnel.engine.bridges.chan.expand.McPushFromScPush;
import ch.tachyon.tunnel.engine.bridges.chan.reduce.ScEffectFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.chan.reduce.ScFromMcBase;
import ch.tachyon.tunnel.engine.bridges.chan.reduce.ScPullFromMcPull;
import ch.tachyon.tunnel.engine.bridges.chan.reduce.ScPushFromMcPush;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeMcSimpleAsPull;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeMcSimpleAsPush;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeScSimpleAsPull;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeScSimpleAsPush;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.bridges.mthread.MtMcPull;
import ch.tachyon.tunnel.engine.bridges.mthread.MtMcPush;
import ch.tachyon.tunnel.engine.bridges.mthread.MtScPull;
import ch.tachyon.tunnel.engine.bridges.mthread.MtScPush;
import ch.tachyon.tunnel.engine.utils.AnnotationUtils;
import ch.tachyon.tunnel.engine.utils.CodecInputStream;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.spec.Channels;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class is like a factory for plugins. Plugin classes are listed in
 * the META-INF/services/ch.tachyon.tunnel.Plugins resources. All plugin
 * instances are instantiated through this factory.
 *
 */
public class PluginsImpl {

    /**
     * Resource path looked up on the class loader. Every copy found is read, and each meaningful
     * line names one plugin class.
     */
    private static final String PLUGINS_RESOURCE = "META-INF/services/ch.tachyon.tunnel.Plugins";
    /**
     * Bridge costs, where a lower number wins in createEffect. Straight bridges keep the plugin's
     * processing style, easy ones turn a simple effect into pull or push, and hard ones cross
     * between pull and push. Separate-channel conversions add 1, so a straight bridge behind a
     * reducer (cost 0 + 1 = 1) still beats an easy bridge (cost 2).
     */
    private static final int PRIORITY_STRAIGHT = 0;
    private static final int PRIORITY_EASY = 2;
    private static final int PRIORITY_HARD = 4;

    /**
     * Keyed by (plugin interface, host interface); the value is the bridge class that implements
     * the host interface on top of a plugin of that interface. A pair missing from this map means
     * no conversion exists for it.
     */
    private static final Map<Pair<Class<? extends IPlugin>, Class<? extends IEffect>>, Class<? extends IEffect>>
            bridges = new HashMap<>();
    /**
     * Cost of each bridge class, read after a bridge has been found in bridges. Each bridge class
     * is registered once, so the class alone identifies its cost.
     */
    private static final Map<Class<? extends IEffect>, Integer> bridgePriorities = new HashMap<>();
    /**
     * Keyed by a multi-channel host interface. The value gives the matching single-channel host
     * interface and the expander that presents a single-channel bridge as the requested
     * multi-channel effect.
     */
    private static final Map<Class<? extends IEffect>, Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>>>
            singleToMultiConverters = new HashMap<>();
    /**
     * Keyed by a single-channel host interface. The value gives the matching multi-channel host
     * interface and the reducer that presents a multi-channel bridge as the requested
     * single-channel effect.
     */
    private static final Map<Class<? extends IEffect>, Pair<Class<? extends IEffect>, Class<? extends ScFromMcBase<?,?>>>>
            multiToSingleConverters = new HashMap<>();
    /**
     * Holds the three multi-channel host interfaces registered in the static initializer.
     */
    private static final Set<Class<? extends IEffect>> multiChanInterfaces = new HashSet<>();

    static {
		// Straight conversions, priority level 0
        addBridge(ISimpleEffect.class, ISingleChanEffect.class, ScEffectFromScEffect.class, PRIORITY_STRAIGHT);
        // The fully qualified host ISimpleEffect, IPullEffect and IPushEffect are the
        // multi-channel host interfaces and pair with the plugin's multi-channel interfaces. The
        // unqualified ISimpleEffect, IPullEffect and IPushEffect are the plugin package's
        // single-channel ones.
        addBridge(IMultiChanEffect.class, ch.tachyon.tunnel.host.effect.ISimpleEffect.class, McEffectFromMcEffect.class, PRIORITY_STRAIGHT);
        addBridge(IPullEffect.class, ISingleChanPullEffect.class, ScPullFromScPull.class, PRIORITY_STRAIGHT);
        addBridge(IMultiChanPullEffect.class, ch.tachyon.tunnel.host.effect.IPullEffect.class, McPullFromMcPull.class, PRIORITY_STRAIGHT);
        addBridge(IPushEffect.class, ISingleChanPushEffect.class, ScPushFromScPush.class, PRIORITY_STRAIGHT);
        addBridge(IMultiChanPushEffect.class, ch.tachyon.tunnel.host.effect.IPushEffect.class, McPushFromMcPush.class, PRIORITY_STRAIGHT);
		// Easy direction crossing, priority level PRIORITY_EASY
        addBridge(ISimpleEffect.class, ISingleChanPullEffect.class, ScPullFromScEffect.class, PRIORITY_EASY);
        addBridge(IMultiChanEffect.class, ch.tachyon.tunnel.host.effect.IPullEffect.class, McPullFromMcEffect.class, PRIORITY_EASY);
        addBridge(ISimpleEffect.class, ISingleChanPushEffect.class, ScPushFromScEffect.class, PRIORITY_EASY);
        addBridge(IMultiChanEffect.class, ch.tachyon.tunnel.host.effect.IPushEffect.class, McPushFromMcEffect.class, PRIORITY_EASY);
		// Difficult direction crossing, priority level PRIORITY_HARD
        addBridge(IPullEffect.class, ISingleChanPushEffect.class, ScPushFromScPull.class, PRIORITY_HARD);
        addBridge(IMultiChanPullEffect.class, ch.tachyon.tunnel.host.effect.IPushEffect.class, McPushFromMcPull.class, PRIORITY_HARD);
        addBridge(IPushEffect.class, ISingleChanPullEffect.class, ScPullFromScPush.class, PRIORITY_HARD);
        addBridge(IMultiChanPushEffect.class, ch.tachyon.tunnel.host.effect.IPullEffect.class, McPullFromMcPush.class, PRIORITY_HARD);

        multiChanInterfaces.add(ch.tachyon.tunnel.host.effect.ISimpleEffect.class);
        multiChanInterfaces.add(ch.tachyon.tunnel.host.effect.IPullEffect.class);
        multiChanInterfaces.add(ch.tachyon.tunnel.host.effect.IPushEffect.class);

        // Expanders let a host asking for a multi-channel interface be served by a single-channel
        // bridge wrapped in the listed expander.
        addSingleToMultiConverter(ISingleChanEffect.class, ch.tachyon.tunnel.host.effect.ISimpleEffect.class, McEffectFromScEffect.class);
        addSingleToMultiConverter(ISingleChanPushEffect.class, ch.tachyon.tunnel.host.effect.IPushEffect.class, McPushFromScPush.class);
        addSingleToMultiConverter(ISingleChanPullEffect.class, ch.tachyon.tunnel.host.effect.IPullEffect.class, McPullFromScPull.class);

        // Reducers let a host asking for a single-channel interface be served by a multi-channel
        // bridge wrapped in the listed reducer.
        addMultiToSingleConverter(ch.tachyon.tunnel.host.effect.ISimpleEffect.class, ISingleChanEffect.class, ScEffectFromMcEffect.class);
        addMultiToSingleConverter(ch.tachyon.tunnel.host.effect.IPushEffect.class, ISingleChanPushEffect.class, ScPushFromMcPush.class);
        addMultiToSingleConverter(ch.tachyon.tunnel.host.effect.IPullEffect.class, ISingleChanPullEffect.class, ScPullFromMcPull.class);
    }

    /**
     * The generic bounds require the bridge to implement the host interface it is registered for,
     * so a mismatched registration does not compile. The cost is stored against the bridge class,
     * not the pair.
     */
    private static <P extends IPlugin, H extends IEffect> void addBridge(
            Class<P> pluginInterface, Class<H> hostInterface,
            Class<? extends H> bridgeType, int priority) {
        Pair<Class<? extends IPlugin>, Class<? extends IEffect>> key
                = new Pair<Class<? extends IPlugin>, Class<? extends IEffect>>(pluginInterface, hostInterface);
        bridges.put(key, bridgeType);
        bridgePriorities.put(bridgeType, priority);
    }

    /**
     * The converter's type parameters must match the two interfaces, so expander and interfaces
     * cannot be mixed up. The entry is stored under the multi-channel interface because lookups
     * start from what the host requests.
     */
    private static <S extends IEffect, M extends IEffect, C extends McFromScBase<M, S>> void addSingleToMultiConverter(
            Class<S> singleInterface, Class<M> multiInterface, Class<C> converter) {
        Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>> value
                = new Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>>(singleInterface, converter);
        singleToMultiConverters.put(multiInterface, value);
    }

    /**
     * Mirror of addSingleToMultiConverter. The entry is stored under the single-channel interface
     * the host would request, and the value names the multi-channel interface to bridge to.
     */
    private static <M extends IEffect, S extends IEffect, C extends ScFromMcBase<S, M>> void addMultiToSingleConverter(
            Class<M> multiInterface, Class<S> singleInterface, Class<C> converter) {
        Pair<Class<? extends IEffect>, Class<? extends ScFromMcBase<?,?>>> value
                = new Pair<Class<? extends IEffect>, Class<? extends ScFromMcBase<?,?>>>(multiInterface, converter);
        multiToSingleConverters.put(singleInterface, value);
    }

    /**
     * Returns one host effect per listed class that could be loaded and bridged to one of
     * hostInterfaces. Classes that fail are logged by loadEffect and left out, so the list can
     * hold fewer effects than there are names. An IOException while finding or opening a resource
     * propagates to the caller.
     */
    public static List<IEffect> loadAllPlugins(
                ClassLoader classLoader, MtContext mtContext,
                List<Class<? extends IEffect>> hostInterfaces)
            throws IOException {
        List<IEffect> plugins = new ArrayList<>();
        Enumeration<URL> pluginLists = classLoader.getResources(PLUGINS_RESOURCE);
        while (pluginLists.hasMoreElements()) {
            URL pluginList = pluginLists.nextElement();
            // The stream is closed through the reader in finally. An error while closing is only
            // logged, so the remaining resources are still read.
            InputStream stream = pluginList.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Trimmed lines that are empty or start with # are skipped. Any other line,
                    // trimmed, is taken as a fully qualified class name.
                    if (!(line.trim().equals("") || line.trim().startsWith("#"))) {
                        String className = line.trim();
                        IEffect effect = loadEffect(classLoader, hostInterfaces, className, mtContext);
                        if (effect != null) {
                            plugins.add(effect);
                        }
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Debug.error(ex);
                }
            }
        }
        return plugins;
    }

    /**
     * Loads one named class and bridges it to exactly the given host interface, returning null on
     * any load or bridging failure. The unchecked cast is checked by the assertion when assertions
     * are enabled.
     */
    public static <E extends IEffect> E loadPlugin(ClassLoader classLoader, MtContext mtContext,
            Class<E> type, String className) {
        List<Class<? extends IEffect>> singleton = new ArrayList<>(1);
        singleton.add(type);
        E result = (E) loadEffect(classLoader, singleton, className, mtContext);
        assert result == null || type.isInstance(result);
        return result;
    }
    
    /**
     * Initialises the class while loading it, so the plugin's static initializers run here.
     * Failures there arrive as LinkageError and are logged like a missing class. A class that does
     * not implement IPlugin, and any reflective failure, yields null instead of an exception.
     */
    private static IEffect loadEffect(ClassLoader cl,
                List<Class<? extends IEffect>> hostInterfaces,
                String className, MtContext mtContext) {
        try {
            Class<?> type = Class.forName(className, true, cl);
            if (!IPlugin.class.isAssignableFrom(type)) {
                Debug.error("Not a plugin: {0}", className); //$NON-NLS-1$
                return null;
            }
            Class<? extends IPlugin> effectType = (Class<? extends IPlugin>) type;
            return createEffect(hostInterfaces, effectType, mtContext);
        } catch (ClassNotFoundException ex) {
            Debug.error(ex);
        } catch (InstantiationException ex) {
            Debug.error(ex);
        } catch (IllegalAccessException ex) {
            Debug.error(ex);
        } catch (LinkageError ex) {
            // A missing dependency or a failing static initializer
            Debug.error(ex);
        }
        return null;
    }

    /**
     * Tries the plugin's interfaces in the order getEffectInterfaces returns them: those declared
     * on the class itself before those of its superclasses. The first effect that can be built is
     * returned, and null means no interface had a bridge to any requested host interface.
     */
    private static IEffect createEffect(List<Class<? extends IEffect>> hostInterfaces,
            Class<? extends IPlugin> effectType, MtContext mtContext)
            throws InstantiationException, IllegalAccessException {
        List<Class<? extends IPlugin>> effectInterfaces = getEffectInterfaces(effectType);
        for (Class<? extends IPlugin> effectInterface: effectInterfaces) {
            IEffect result
                = createEffect(hostInterfaces, effectType, effectInterface, mtContext);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Reads optional settings from a resource next to the plugin class, named after its simple
     * name (e.g. Foo.properties for a class Foo). A missing resource yields empty properties; a
     * read error is logged and the properties object is still returned.
     */
    private static Properties loadProperties(Class<?> forClass) {
        Properties properties = new Properties();
        String resourceName = forClass.getSimpleName() + ".properties"; //$NON-NLS-1$
        InputStream input = forClass.getResourceAsStream(resourceName);
        if (input == null) {
            return properties;
        }
        // Closed whether loading succeeds or not
        try (input) {
            // Properties.load on a byte stream decodes ISO-8859-1, so the file goes through
            // CodecInputStream with UTF-8 as its first charset argument and ISO-8859-1 as its
            // second.
            CodecInputStream codec = new CodecInputStream(input, "UTF-8", "ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
            properties.load(codec);
        } catch (IOException ex) {
            Debug.error(ex);
        }
        return properties;
    }

    /**
     * One candidate conversion built by createEffect: the plugin interface the bridge consumes,
     * the host interface it produces, and at most one expander or reducer to put around it.
     */
    static class ConversionInfo {

        Class<? extends IPlugin> pluginInterface;
        Class<? extends IEffect> targetInterface;
        Class<? extends McFromScBase<?,?>> chanExpanderType;
        Class<? extends ScFromMcBase<?,?>> chanReducerType;
        /**
         * Whether newConverter may wrap the plugin for multi-threading. It is false for every
         * separate-channel candidate, and false for an expander candidate unless more than two
         * threads are available.
         */
        boolean isWorthMultiThreading;

        public ConversionInfo(
                Class<? extends IPlugin> pluginInterface,
                Class<? extends IEffect> targetInterface,
                Class<? extends McFromScBase<?,?>> expanderType,
                Class<? extends ScFromMcBase<?,?>> reducerType,
                boolean isWorthMultiThreading) {
            this.pluginInterface = pluginInterface;
            this.targetInterface = targetInterface;
            this.chanExpanderType = expanderType;
            this.chanReducerType = reducerType;
            this.isWorthMultiThreading = isWorthMultiThreading;
        }
    }

    /**
     * Handles one plugin interface of the class: it collects candidate host targets, picks the
     * lowest-cost bridge, and instantiates plugin and bridge. When the chosen candidate needs one,
     * it wraps them in an expander or reducer. Ties keep the earlier candidate, so earlier entries
     * of hostInterfaces and expander-free candidates win at equal cost.
     */
    private static IEffect createEffect(List<Class<? extends IEffect>> hostInterfaces,
            Class<? extends IPlugin> effectType, Class<? extends IPlugin> effectInterface,
            MtContext mtContext)
            throws InstantiationException, IllegalAccessException {
		// Prepare a list of conversion candidates, look for single-chan
		// interfaces and promote them to multi-chan if ever possible
        List<Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>>>
                targetMcInterfaces = new ArrayList<>();
        // Each requested interface is a candidate as it is. When it is a multi-channel interface
        // with a registered expander, the matching single-channel interface follows as a second
        // candidate carrying that expander. For a request of the host IPushEffect the list becomes
        // (IPushEffect, none) then (ISingleChanPushEffect, McPushFromScPush).
        for (Class<? extends IEffect> hostInterface: hostInterfaces) {
            Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>> p
					= new Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>>(
							hostInterface, null);
            targetMcInterfaces.add(p);
            if (singleToMultiConverters.containsKey(hostInterface)) {
                Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>> pair
						= singleToMultiConverters.get(hostInterface);
                targetMcInterfaces.add(pair);
            }
        }
        List<Pair<Class<? extends IEffect>, Class<? extends ScFromMcBase<?,?>>>>
                targetScInterfaces = new ArrayList<>();
        // Only requested single-channel interfaces produce entries here, each pairing the
        // multi-channel interface to bridge to with the reducer that presents it as the requested
        // one.
        for (Class<? extends IEffect> hostInterface: hostInterfaces) {
            if (multiToSingleConverters.containsKey(hostInterface)) {
                Pair<Class<? extends IEffect>, Class<? extends ScFromMcBase<?,?>>> pair
                        = multiToSingleConverters.get(hostInterface);
                targetScInterfaces.add(pair);
            }
        }
        // Look for multi-threading version of the effect, according to the
        // properties file
        Properties properties = loadProperties(effectType);
        Class<? extends IPlugin> mtEffectInterface = null;
        MultiThreading mtAnno = AnnotationUtils.getAnnotation(effectType, MultiThreading.class, properties);
        // When multi-threading is supported, a simple plugin interface is swapped for the push or
        // pull one of the same channel kind, push preferred. The swap happens only if some
        // candidate targets the matching host push or pull interface. Other plugin interfaces
        // leave mtEffectInterface null.
        if (isMultiThreadingSupported(mtAnno, mtContext)) {
            if (effectInterface.equals(ISimpleEffect.class)) {
                boolean hostPushOk = false;
                boolean hostPullOk = false;
                // Candidates include expander targets, so a request for a multi-channel push
                // interface can enable the single-channel IPushEffect plugin interface here.
                for (Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>> pair: targetMcInterfaces) {
                    Class<?> hostInterface = pair.getFirst();
                    if (hostInterface.equals(ISingleChanPushEffect.class)) {
                        hostPushOk = true;
                    }
                    if (hostInterface.equals(ISingleChanPullEffect.class)) {
                        hostPullOk = true;
                    }
                }
                if (hostPushOk) {
                    mtEffectInterface = IPushEffect.class;
                } else if (hostPullOk) {
                    mtEffectInterface = IPullEffect.class;
                }
            }
            if (effectInterface.equals(IMultiChanEffect.class)) {
                boolean hostPushOk = false;
                boolean hostPullOk = false;
                for (Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>> pair: targetMcInterfaces) {
                    Class<?> hostInterface = pair.getFirst();
                    if (hostInterface.equals(ch.tachyon.tunnel.host.effect.IPushEffect.class)) {
                        hostPushOk = true;
                    }
                    if (hostInterface.equals(ch.tachyon.tunnel.host.effect.IPullEffect.class)) {
                        hostPullOk = true;
                    }
                }
                if (hostPushOk) {
                    mtEffectInterface = IMultiChanPushEffect.class;
                } else if (hostPullOk) {
                    mtEffectInterface = IMultiChanPullEffect.class;
                }
            }
        }
        boolean isMultiThreadable = mtEffectInterface != null;
        // Look for best conversion available
        Pair<Class<? extends IPlugin>, Class<? extends IEffect>> bestConversion = null;
        ConversionInfo bestInfo = null;
        int bestPriority = Integer.MAX_VALUE;
        // Example: a plugin implementing only ISimpleEffect, the host asking for the multi-channel
        // IPushEffect, no annotation. The first candidate has no bridge; the second maps
        // (ISimpleEffect, ISingleChanPushEffect) to ScPushFromScEffect at cost 2, which wins and
        // is later wrapped in McPushFromScPush.
        for (Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?,?>>> pair: targetMcInterfaces) {
            Class<? extends IEffect> hostInterface = pair.getFirst();
            boolean isParallelizingChans = (pair.getSecond() != null);
            // Candidates without an expander always qualify; expander candidates need more than
            // two threads. In the example above, with multi-threading supported and four threads,
            // the second candidate uses IPushEffect instead and finds ScPushFromScPush at cost 0.
            boolean isWorthMultithreading
                    = !isParallelizingChans || mtContext.getNbThreads() > 2;
            // Choose the best Plugin interface for this conversion
            Class<? extends IPlugin> pluginInterface
                = isWorthMultithreading && isMultiThreadable
                ? mtEffectInterface : effectInterface;
            ConversionInfo conversionInfo = new ConversionInfo(pluginInterface,
                    hostInterface, pair.getSecond(), null, isWorthMultithreading);
            Pair<Class<? extends IPlugin>, Class<? extends IEffect>> conversion
                = new Pair<>(pluginInterface, hostInterface);
            // Only a strictly lower cost replaces the current best. Pairs absent from bridges are
            // ignored, so a candidate may contribute nothing.
            if (bridges.containsKey(conversion)) {
                Class<? extends IEffect> converterType
                    = bridges.get(conversion);
                int priority = bridgePriorities.get(converterType);
                if (priority < bestPriority) {
                    bestConversion = conversion;
                    bestInfo = conversionInfo;
                    bestPriority = priority;
                }
            }
        }
        // Try separate-channel conversions only if the plugin accepts
        // mono processing
        boolean monoOk = true;
        // A Channels minimum above one rules out reducer candidates, which would present the
        // plugin to the host as a single-channel effect.
        Channels chanAnno = AnnotationUtils.getAnnotation(effectType, Channels.class, properties);
        if (chanAnno != null && chanAnno.min() > 1) {
            monoOk = false;
        }
        if (monoOk) {
            // Reducer candidates always use the plugin's own interface and no multi-threading.
            // Example: a plugin implementing IMultiChanEffect, the host asking for
            // ISingleChanEffect. The reducer candidate bridges (IMultiChanEffect, host
            // ISimpleEffect) with McEffectFromMcEffect at 0 + 1 = 1 and is wrapped in
            // ScEffectFromMcEffect.
            for (Pair<Class<? extends IEffect>, Class<? extends ScFromMcBase<?,?>>> pair: targetScInterfaces) {
                Class<? extends IEffect> hostInterface
                        = pair.getFirst();
                ConversionInfo conversionInfo = new ConversionInfo(
                        effectInterface, hostInterface, null, pair.getSecond(), false);
                Pair<Class<? extends IPlugin>, Class<? extends IEffect>> conversion
                    = new Pair<>(effectInterface, hostInterface);
                if (bridges.containsKey(conversion)) {
                    Class<? extends IEffect> converterType
                        = bridges.get(conversion);
                    int priority = bridgePriorities.get(converterType);
                    priority++; // +1 if channel separation
                    // With the added 1, a reducer candidate loses to an earlier candidate whose
                    // base cost is the same.
                    if (priority < bestPriority) {
                        bestConversion = conversion;
                        bestInfo = conversionInfo;
                        bestPriority = priority;
                    }
                }
            }
        }
        // No plugin instance is created when nothing matches, so the plugin's constructor runs
        // only for a usable conversion.
        if (bestConversion == null) {
            return null;
        }
        // Class.newInstance needs an accessible no-argument constructor. Its failures propagate as
        // InstantiationException or IllegalAccessException to loadEffect or getPlugin.
        IPlugin plugin = effectType.newInstance();
        Class<? extends IEffect> converterType = bridges.get(bestConversion);
        final boolean isMultiThreadingWorth = bestInfo.isWorthMultiThreading;
        IEffect bridged = newConverter(converterType, bestInfo.pluginInterface, plugin,
                properties, mtAnno, mtContext, isMultiThreadingWorth);
        // A bridge that failed to build was logged: no expander or reducer is put around it.
        if (bridged == null) {
            return null;
        }
        // Multi-chan conversion or mono-chan conversion
        IEffect converted = bridged;
        if (bestInfo.chanExpanderType != null) {
            // Multichan conversion
            McFromScBase<IEffect, IEffect> chanExpander
                = (McFromScBase<IEffect, IEffect>) bestInfo.chanExpanderType.newInstance();
            final Class<? extends IPlugin> bridgeInterface = bestInfo.pluginInterface;
            // Each call builds a new plugin instance and bridge with the same bridge class, plugin
            // interface, properties and threading choice as the first one. Reflective failures are
            // rethrown as RuntimeException.
            IScEffectFactory<IEffect> effectFactory = new IScEffectFactory<IEffect>() {
                @Override
                public IEffect create(IEffect mainEffect, IProcessingInfo info) {
                    try {
                        IPlugin plugin = effectType.newInstance();
                        return newConverter(
                                converterType,
                                bridgeInterface,
                                plugin,
                                properties,
                                mtAnno,
                                mtContext,
                                isMultiThreadingWorth);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    } catch (InstantiationException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                
            };
            // The expander receives the first bridge as its main effect, together with the factory
            // for further instances.
            chanExpander.init(bridged, effectFactory);
            converted = chanExpander;
        } else if (bestInfo.chanReducerType != null) {
            // Separate-channel conversion
            ScFromMcBase<IEffect, IEffect> chanReducer
                = (ScFromMcBase<IEffect, IEffect>) bestInfo.chanReducerType.newInstance();
            // A reducer needs only the single multi-channel bridge.
            chanReducer.init(bridged);
            converted = chanReducer;
        }
        return converted;
    }

    /**
     * Walks the class and each superclass, collecting every interface declared directly on it
     * whose own direct superinterfaces include IPlugin. IPlugin itself, and interfaces reaching it
     * only through several levels, are not collected. An interface declared on both a class and
     * its superclass appears twice and is tried twice.
     */
    private static List<Class<? extends IPlugin>> getEffectInterfaces(Class<? extends IPlugin> effectType) {
        List<Class<? extends IPlugin>> result = new ArrayList<>();
        Class<?> currentType = effectType;
        do {
            for (Class<?> intf: currentType.getInterfaces()) {
                if (interfaceExtends(intf, IPlugin.class)) {
                    Class<? extends IPlugin> pluginIntf
                        = (Class<? extends IPlugin>) intf;
                    result.add(pluginIntf);
                }
            }
            currentType = currentType.getSuperclass();
        } while (currentType != null);
        return result;
    }

    /**
     * Checks one level only: an interface extending IPlugin through an intermediate interface
     * gives false.
     */
    private static boolean interfaceExtends(Class<?> intf, Class<?> parent) {
        for (Class<?> p: intf.getInterfaces()) {
            if (p.equals(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When multi-threading is worth it and supported, a simple plugin is first adapted to the push
     * or pull style named by targetType. The result, if it implements a push or pull plugin
     * interface, is then wrapped in the matching Mt wrapper with the shared context, push checks
     * first.
     */
    private static <H extends IEffect, P extends IPlugin>
            H newConverter(Class<H> converterType, Class<P> targetType,
            IPlugin target, Properties properties, MultiThreading mtSpecs,
            MtContext mtContext, boolean isMultiThreadingWorth) {
        IPlugin processingTarget = target;
        try {
            if (isMultiThreadingWorth && isMultiThreadingSupported(mtSpecs, mtContext)) {
                if (processingTarget instanceof ISimpleEffect && targetType.equals(IPushEffect.class)) {
                    processingTarget = new BridgeScSimpleAsPush((ISimpleEffect)processingTarget);
                }
                if (processingTarget instanceof ISimpleEffect && targetType.equals(IPullEffect.class)) {
                    processingTarget = new BridgeScSimpleAsPull((ISimpleEffect)processingTarget);
                }
                if (processingTarget instanceof IMultiChanEffect && targetType.equals(IMultiChanPushEffect.class)) {
                    processingTarget = new BridgeMcSimpleAsPush((IMultiChanEffect)processingTarget);
                }
                if (processingTarget instanceof IMultiChanEffect && targetType.equals(IMultiChanPullEffect.class)) {
                    processingTarget = new BridgeMcSimpleAsPull((IMultiChanEffect)processingTarget);
                }
                if (processingTarget instanceof IPushEffect) {
                    processingTarget = new MtScPush((IPushEffect)processingTarget, mtContext);
                } else if (processingTarget instanceof IPullEffect) {
                    processingTarget = new MtScPull((IPullEffect)processingTarget, mtContext);
                } else if (processingTarget instanceof IMultiChanPushEffect) {
                    processingTarget = new MtMcPush((IMultiChanPushEffect)processingTarget, mtContext);
                } else if (processingTarget instanceof IMultiChanPullEffect) {
                    processingTarget = new MtMcPull((IMultiChanPullEffect)processingTarget, mtContext);
                }
            }
            // The bridge is created with its no-argument constructor and must be a
            // PluginToHostWrapper. It receives both the bare plugin and the possibly wrapped
            // processing target, plus the shared context and properties. Any exception, including
            // a failed cast, is logged and turned into null.
            H result = converterType.newInstance();
            PluginToHostWrapper<?> wrapper = (PluginToHostWrapper<?>)result;
            wrapper.init(target, processingTarget, mtContext, properties);
            return result;
        } catch (Exception ex) {
            Debug.error(ex);
            return null;
        }
    }

    /**
     * Multi-threading needs a MultiThreading annotation whose markov flag is false and a
     * multi-core context. A missing annotation or a single-core context disables it.
     */
    private static boolean isMultiThreadingSupported(MultiThreading mtAnno, MtContext mtContext) {
        boolean result = mtAnno != null && !mtAnno.markov();
        if (!mtContext.isMultiCore()) {
            result = false;
        }
        return result;
    }

    public static <I extends IEffect, E extends IPlugin> I getPlugin(
            Class<I> commIntf, Class<E> pluginClass, MtContext mtContext) {
        List<Class<? extends IEffect>> singleton = new ArrayList<>(1);
        singleton.add(commIntf);
        try {
            return (I) createEffect(singleton, pluginClass, mtContext);
        } catch (IllegalAccessException ex) {
            throw new IllegalAccessError(ex.toString());
        } catch (InstantiationException ex) {
            throw new InstantiationError(ex.toString());
        }
    }
}
