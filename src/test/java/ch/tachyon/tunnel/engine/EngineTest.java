/*
 * Exercises the plug-in engine through nested plug-in classes, which serve both as statically
 * loaded plug-ins and as the content of jars written during the tests. Static loading is checked
 * for descriptions, bean and dynamic parameters with their ranges, defaults and transforms, stored
 * values, and the storage shared while processing. Bundle tests write a jar of the compiled
 * EngineTest classes with a service list, then read effects, parameter types and stored values
 * through the loaded bundle.
 */
package ch.tachyon.tunnel.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.host.Loader;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.StaticLoader;
import ch.tachyon.tunnel.host.Storage;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.IDynamicMetaData;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.SampleRateTransform;
import ch.tachyon.tunnel.plugin.param.Transform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

    /**
     * Shared by every test; the delay check depends on its 44100.
     */
    private static final ProcessingInfo INFO = new ProcessingInfo(1, 44100, 24, 2048);

    /**
     * Listed in the jar's service file although it is no plug-in, so bundles must skip it; an
     * external bundle loads its own copy of this class.
     */
    public enum Mode { SOFT, HARD }

    /**
     * These class annotations are what the first test reads back as name, category and
     * description.
     */
    @Name("Test Gain")
    @Category("Tests")
    @Description("Scales the samples")
    public static class Gain implements ISimpleEffect {
        /**
         * Starts at 1, but after loading the tests read 0.5, the Range default.
         */
        private double gain = 1;
        private Mode mode = Mode.SOFT;
        private boolean bypass;
        private float delay;
        /**
         * label stays null in the storage test, so it is stored as null, while note is set to an
         * empty string.
         */
        private String label;
        private String note;

        /**
         * The Order values 0 to 5 give the parameter order the tests check; Range limits gain to 0
         * to 2, so setting 2.5 throws.
         */
        @Order(0)
        @Range(minValue = 0, maxValue = 2, defaultValue = 0.5)
        public double getGain() { return gain; }
        public void setGain(double gain) { this.gain = gain; }
        @Order(1)
        public Mode getMode() { return mode; }
        public void setMode(Mode mode) { this.mode = mode; }
        @Order(2)
        public boolean isBypass() { return bypass; }
        public void setBypass(boolean bypass) { this.bypass = bypass; }
        /**
         * The transform maps the internal value to the shown one with INFO, so 0.5 reads back as
         * 0.5 × 44100 = 22050.
         */
        @Order(3)
        @Transform(SampleRateTransform.class)
        public float getDelay() { return delay; }
        public void setDelay(float delay) { this.delay = delay; }
        @Order(4)
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        @Order(5)
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }

        public void process(float[] data) {
            for (int i = 0; i < data.length; i++) {
                data[i] *= gain;
            }
        }
    }

    /** Described by FilePlugin.properties */
    public static class FilePlugin implements ISimpleEffect {
        public void process(float[] data) {}
    }

    /** Listed in the jar, but its class cannot be initialised */
    public static class Broken implements ISimpleEffect {
        /**
         * Parsing a non-number throws NumberFormatException during class initialisation, which
         * keeps Broken out of the bundle's effects.
         */
        private static final int SIZE = Integer.parseInt("none");

        public void process(float[] data) {}
    }

    public static class Dynamic implements ISimpleEffect, IDynamicMetaData {
        private double depth;

        /**
         * Exists only to carry annotations; getParameters reads them by reflection, giving display
         * name Wet depth, range 0 to 1 and default 0.25.
         */
        @Name("Wet depth")
        @Range(minValue = 0, maxValue = 1, defaultValue = 0.25)
        public static void depthAnnotations() {}

        public List<ParameterInfo<IPlugin>> getParameters() {
            try {
                // The anonymous ParameterInfo reads and writes the private depth field directly;
                // setValue casts to Double, so it needs a boxed double.
                return List.of(new ParameterInfo<IPlugin>("depth", double.class,
                        Dynamic.class.getMethod("depthAnnotations").getAnnotations()) {
                    public Object getValue(IPlugin plugin) { return ((Dynamic) plugin).depth; }
                    public void setValue(IPlugin plugin, Object value) { ((Dynamic) plugin).depth = (Double) value; }
                });
            } catch (NoSuchMethodException ex) {
                // getMethod fails only if depthAnnotations is renamed or removed; the failure is
                // rethrown unchecked because getParameters declares no checked exceptions.
                throw new IllegalStateException(ex);
            }
        }

        public void process(float[] data) {}
    }

    /** Counts the instances that started processing, through the shared plug-in storage */
    public static class Counter implements ISimpleEffect, IStartStop {
        private int count;

        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }

        public void startProcessing(IProcessingInfo info) {
            // count lives in the storage shared by the Counter instances: the first finds null and
            // takes 1, the second finds 1 and takes 2.
            Integer last = (Integer) info.getStorage().get("count");
            count = (last == null) ? 1 : last + 1;
            info.getStorage().put("count", count);
        }

        public void stopProcessing() {}
        public void process(float[] data) {}
    }

    /**
     * Tests read defaults such as gain 0.5 only after this load call.
     */
    private static ISingleChanEffect loaded(Class<? extends IPlugin> pluginClass) {
        ISingleChanEffect effect = StaticLoader.getPlugin(ISingleChanEffect.class, pluginClass);
        effect.load(INFO);
        return effect;
    }

    private static IParameter parameter(IEffect effect, String name) {
        return effect.getParameters().stream().filter(p -> p.getName().equals(name)).findFirst().get();
    }

    @Test
    void staticPluginIsDescribedByItsAnnotationsOrItsPropertiesFile() {
        IEffect annotated = StaticLoader.getPlugin(ISingleChanEffect.class, Gain.class);
        assertEquals(List.of("Test Gain", "Tests", "Scales the samples"),
                List.of(annotated.getName(), annotated.getCategory(), annotated.getDescription()));
        IEffect described = StaticLoader.getPlugin(ISingleChanEffect.class, FilePlugin.class);
        // FilePlugin has no annotations, so these values come from its properties file.
        assertEquals(List.of("File Effect", "Tests", "Described in a file"),
                List.of(described.getName(), described.getCategory(), described.getDescription()));
    }

    @Test
    void beanParametersFollowTheirAnnotations() {
        ISingleChanEffect effect = loaded(Gain.class);
        assertEquals(List.of("gain", "mode", "bypass", "delay", "label", "note"),
                effect.getParameters().stream().map(IParameter::getName).collect(Collectors.toList()));
        assertEquals(0.5, effect.getParameterValue("gain"));
        assertThrows(IllegalArgumentException.class, () -> effect.setParameterValue("gain", 2.5));
        // getParameterValue returns the shown value, 0.5 × 44100 = 22050.
        parameter(effect, "delay").setInternalValue(0.5f);
        assertEquals(22050f, effect.getParameterValue("delay"));
    }

    @Test
    void dynamicParametersFollowTheirAnnotations() {
        ISingleChanEffect effect = loaded(Dynamic.class);
        assertEquals(List.of("Wet depth"),
                effect.getParameters().stream().map(IParameter::getDisplayName).collect(Collectors.toList()));
        // As with bean parameters, the annotated default 0.25 is in place after load, and 1.5
        // exceeds maxValue 1.
        assertEquals(0.25, effect.getParameterValue("depth"));
        assertThrows(IllegalArgumentException.class, () -> effect.setParameterValue("depth", 1.5));
    }

    @Test
    void storedValuesLoadIntoAFreshEffect() throws Exception {
        ISingleChanEffect source = loaded(Gain.class);
        source.setParameterValue("gain", 1.5);
        source.setParameterValue("mode", Mode.HARD);
        source.setParameterValue("bypass", true);
        // The empty string is stored as a value, unlike the null label, so the target reads back
        // an empty string.
        source.setParameterValue("note", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Storage.storeParameterValues(source.getParameters(), out);

        ISingleChanEffect target = loaded(Gain.class);
        // A stored null leaves the value as it is.
        target.setParameterValue("label", "kept");
        // No bundle: Gain and Mode come from the host's classes.
        Storage.loadParameterValues(new ByteArrayInputStream(out.toByteArray()), null, target.getParameters());
        assertEquals(List.of(1.5, Mode.HARD, true, "kept", ""), List.of(target.getParameterValue("gain"),
                target.getParameterValue("mode"), target.getParameterValue("bypass"),
                target.getParameterValue("label"), target.getParameterValue("note")));
    }

    @Test
    void pluginStorageIsSharedWhileProcessingAndEmptiedAfter() {
        ISingleChanEffect first = loaded(Counter.class);
        ISingleChanEffect second = loaded(Counter.class);
        // Both start before either stops, so the second sees the first's count.
        first.startProcessing(INFO);
        second.startProcessing(INFO);
        assertEquals(2, second.getParameterValue("count"));
        first.stopProcessing();
        second.stopProcessing();
        // Both have stopped, so the storage was emptied and a new start finds null and counts 1
        // again.
        first.startProcessing(INFO);
        assertEquals(1, first.getParameterValue("count"));
        first.stopProcessing();
    }

    @Test
    void threadCountFollowsThePropertyAndTheEngineHasOneContext() {
        String old = System.getProperty("ch.tachyon.tunnel.threads");
        System.setProperty("ch.tachyon.tunnel.threads", "3");
        try {
            assertEquals(3, new MtContext().getNbThreads());
        } finally {
            if (old == null) {
                // System.setProperty rejects a null value with NullPointerException, so a property
                // that was absent is cleared instead.
                System.clearProperty("ch.tachyon.tunnel.threads");
            } else {
                System.setProperty("ch.tachyon.tunnel.threads", old);
            }
        }
        assertSame(StaticLoader.getMtcontext(), StaticLoader.getMtcontext());
    }

    /**
     * A jar of this class and its nested classes, listing Gain, a non-plugin, a plugin that cannot
     * be initialised and FilePlugin, whose properties file is left out
     */
    private static File writeJar(Path dir) throws Exception {
        // The directory of the compiled test classes, found through this class's own resource;
        // toURI turns the URL into a Path.
        Path classes = Path.of(EngineTest.class.getResource("EngineTest.class").toURI()).getParent();
        Path file = dir.resolve("plugins.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file));
                DirectoryStream<Path> own = Files.newDirectoryStream(classes, "EngineTest*.class")) {
            // The service list, with one class name per line.
            jar.putNextEntry(new JarEntry("META-INF/services/ch.tachyon.tunnel.Plugins"));
            jar.write(String.join("\n", Gain.class.getName(), Mode.class.getName(), Broken.class.getName(),
                    FilePlugin.class.getName()).getBytes(StandardCharsets.UTF_8));
            // The glob matches this class and every nested class file, such as
            // EngineTest$Gain.class; each is stored under its package path so it resolves by name.
            // Only class files are copied, so no properties file goes in.
            for (Path cls : own) {
                jar.putNextEntry(new JarEntry("ch/tachyon/tunnel/engine/" + cls.getFileName()));
                Files.copy(cls, jar);
            }
        }
        return file.toFile();
    }

    @Test
    void bundleGivesThePluginsItsJarLists(@TempDir Path dir) throws Exception {
        File jar = writeJar(dir);
        List<Class<? extends IEffect>> hostInterfaces = List.of(ISingleChanEffect.class);
        for (boolean external : new boolean[] { false, true }) {
            IPluginBundle bundle = Loader.loadPluginBundle(jar, external);
            // Only Gain and FilePlugin come back, in listing order: Mode is no plug-in and Broken
            // cannot be initialised.
            assertEquals(List.of(Gain.class.getName(), FilePlugin.class.getName()), bundle.getEffects(hostInterfaces)
                    .stream().map(IEffect::getClassName).collect(Collectors.toList()));
            ISingleChanEffect gain = bundle.getEffect(ISingleChanEffect.class, Gain.class.getName());
            // An external bundle's own classes win over the host's.
            assertEquals(external, parameter(gain, "mode").getType() != Mode.class);
            // What the jar lacks, such as FilePlugin's properties, comes from the host.
            assertEquals("File Effect", bundle.getEffect(ISingleChanEffect.class, FilePlugin.class.getName()).getName());
            bundle.close();
        }
        // The URL overload finds FilePlugin too.
        IPluginBundle bundle = Loader.loadPluginBundle(jar.toURI().toURL(), false);
        assertNotNull(bundle.getEffect(ISingleChanEffect.class, FilePlugin.class.getName()));
        bundle.close();
        assertThrows(IllegalArgumentException.class,
                () -> Loader.loadPluginBundle(dir.resolve("missing.jar").toFile(), false));
    }

    @Test
    void bundleLoadsItsOwnClassesParentFirst(@TempDir Path dir) throws Exception {
        // A plug-in class the host does not have, compiled here into the jar alone.
        Path source = Files.writeString(dir.resolve("Own.java"), "package own; public class Own implements "
                + "ch.tachyon.tunnel.plugin.ISimpleEffect { public void process(float[] data) {} }");
        // The system compiler returns 0 on success; the test's class path lets Own resolve
        // ISimpleEffect, and -d writes own/Own.class under dir.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "-cp",
                System.getProperty("java.class.path"), source.toString()));
        Path file = dir.resolve("own.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file))) {
            jar.putNextEntry(new JarEntry("META-INF/services/ch.tachyon.tunnel.Plugins"));
            jar.write("own.Own".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("own/Own.class"));
            Files.copy(dir.resolve("own/Own.class"), jar);
            // The jar's own copies of the plug-in interfaces that Own refers to: the host's come first.
            for (Class<?> shared : List.of(ISimpleEffect.class, IPlugin.class)) {
                // Turns the class name into its resource path, such as
                // ch/tachyon/tunnel/plugin/IPlugin.class.
                String entry = shared.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(entry));
                jar.write(shared.getClassLoader().getResourceAsStream(entry).readAllBytes());
            }
        }
        IPluginBundle bundle = Loader.loadPluginBundle(file.toFile(), false);
        assertEquals(1, bundle.getEffects(List.of(ISingleChanEffect.class)).size());
        bundle.close();
    }

    @Test
    void storedValuesOfAnExternalPluginLoadWithItsBundleClasses(@TempDir Path dir) throws Exception {
        IPluginBundle bundle = Loader.loadPluginBundle(writeJar(dir), true);
        ISingleChanEffect source = bundle.getEffect(ISingleChanEffect.class, Gain.class.getName());
        source.load(INFO);
        // Mode here is the bundle's class, so the host's Mode.HARD would not match; index 1 is
        // HARD in declaration order.
        Object hard = parameter(source, "mode").getType().getEnumConstants()[1];
        source.setParameterValue("mode", hard);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Storage.storeParameterValues(source.getParameters(), out);

        ISingleChanEffect target = bundle.getEffect(ISingleChanEffect.class, Gain.class.getName());
        target.load(INFO);
        // Passing the bundle lets the stored enum value resolve to the bundle's Mode; assertSame
        // holds because each enum constant is one object per class.
        Storage.loadParameterValues(new ByteArrayInputStream(out.toByteArray()), bundle, target.getParameters());
        assertSame(hard, target.getParameterValue("mode"));
        bundle.close();
    }
}
