/*
 * Checks the host-side bridges built by StaticLoader.getPlugin(host, plugin): every pairing of six
 * Gain variants with six host interfaces, fixed-chunk plug-ins fed odd host chunks, bridge threads
 * that end on stop, sink failures that reach the host, look-ahead past the end of a pushed stream,
 * one instance per channel, and mid/side. Most tests push a signal through BridgePlugins.run and
 * compare the result with the plug-in applied directly. Single-channel host interfaces get a
 * one-channel signal, the others two channels.
 */
package ch.tachyon.tunnel.engine.bridges;

import static ch.tachyon.tunnel.engine.bridges.BridgePlugins.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.host.MultiChanArraySource;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.StaticLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class BridgesTest {

    /**
     * Host interfaces that carry one channel; tests give them a one-channel signal.
     */
    static final List<Class<? extends IEffect>> SINGLE = List.of(ISingleChanEffect.class, ISingleChanPullEffect.class, ISingleChanPushEffect.class);

    /**
     * 6 plug-ins times 6 host interfaces, 36 pairs.
     */
    static Stream<Arguments> pairs() {
        List<Arguments> result = new ArrayList<>();
        for (Class<?> plugin : List.of(Gain.class, McGain.class, PullGain.class, McPullGain.class, PushGain.class, McPushGain.class))
            for (Class<?> host : List.of(ISingleChanEffect.class, ISimpleEffect.class, ISingleChanPullEffect.class,
                    IPullEffect.class, ISingleChanPushEffect.class, IPushEffect.class))
                result.add(Arguments.of(plugin, host));
        return result.stream();
    }

    @ParameterizedTest
    @MethodSource("pairs")
    void everyPluginKindThroughEveryHostInterfaceGivesThePluginsOutput(Class<? extends IPlugin> plugin,
            Class<? extends IEffect> host) throws Exception {
        IEffect effect = StaticLoader.getPlugin(host, plugin);
        // Only the two in-place hosts combined with the four pull and push plug-ins give null, 8
        // pairs of the 36.
        boolean simpleHost = host == ISingleChanEffect.class || host == ISimpleEffect.class;
        boolean simplePlugin = plugin == Gain.class || plugin == McGain.class;
        // A pull or push plug-in cannot be served in place
        assertEquals(simpleHost && !simplePlugin, effect == null);
        if (effect == null) return;
        // The effect reports the interface it was asked for, not the plug-in's own.
        assertEquals(host, effect.getInterface());
        float[][] input = signal(SINGLE.contains(host) ? 1 : 2, 1000);
        // All six plug-ins halve, so direct Gain is the expected output; 256 does not divide 1000,
        // so the last chunk is 232 frames.
        assertArrayEquals(direct(Gain.class, input), run(effect, input, 256));
    }

    /**
     * Each pairs a 100-frame fixed-chunk plug-in with a host that delivers other chunk lengths.
     */
    static Stream<Arguments> fixedPairs() {
        return Stream.of(Arguments.of(FixedGain.class, ISingleChanEffect.class),
                Arguments.of(FixedGain.class, ISingleChanPullEffect.class),
                Arguments.of(FixedGain.class, ISingleChanPushEffect.class),
                Arguments.of(FixedMcPushGain.class, IPushEffect.class));
    }

    @ParameterizedTest
    @MethodSource("fixedPairs")
    void fixedChunkLengthPluginGetsItsChunksFromOddHostChunks(Class<? extends IPlugin> plugin,
            Class<? extends IEffect> host) throws Exception {
        float[][] input = signal(SINGLE.contains(host) ? 1 : 2, 1000);
        // 1000 frames in 77-frame chunks is 12 full chunks and one of 76, so no host chunk lands
        // on a 100-frame boundary.
        assertArrayEquals(direct(Gain.class, input), run(StaticLoader.getPlugin(host, plugin), input, 77));
    }

    /**
     * Each pairs a pull plug-in with a push host, or a push plug-in with a pull host.
     */
    static Stream<Arguments> threadedPairs() {
        return Stream.of(Arguments.of(PullGain.class, ISingleChanPushEffect.class),
                Arguments.of(McPullGain.class, IPushEffect.class),
                Arguments.of(PushGain.class, ISingleChanPullEffect.class),
                Arguments.of(McPushGain.class, IPullEffect.class));
    }

    /** The bridges that drive the plug-in from a thread of their own, whenever the host stops. */
    @ParameterizedTest
    @MethodSource("threadedPairs")
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theBridgeThreadEndsWhenTheHostStopsEarlyOrTheStreamIsEmpty(Class<? extends IPlugin> plugin,
            Class<? extends IEffect> host) throws Exception {
        // The effect is loaded once and started twice; stopProcessing must end the bridge thread
        // each time.
        IEffect effect = StaticLoader.getPlugin(host, plugin);
        int nbChans = SINGLE.contains(host) ? 1 : 2;
        ProcessingInfo info = new ProcessingInfo(nbChans, 44100, 24, 256);
        effect.load(info);
        // Before any process() call
        effect.startProcessing(info);
        effect.stopProcessing();
        assertBridgeThreadEnded(effect);
        // Before the source is drained
        effect.startProcessing(info);
        MultiChanArraySource source = new MultiChanArraySource(signal(nbChans, 100000), 44100);
        // One pull of 256 frames from a 100000-frame source leaves most of it unread; push hosts
        // get no process call here.
        if (effect instanceof IPullEffect)
            assertEquals(256, ((IPullEffect) effect).process(source, new float[nbChans][256]));
        else if (effect instanceof ISingleChanPullEffect)
            assertEquals(256, ((ISingleChanPullEffect) effect).process(new ISingleChanAudioSource() {
                public int readSamples(float[] buffer) { return source.readSamples(new float[][] {buffer}); }
                public AudioStreamFormat getAudioFormat() { return source.getAudioFormat(); }
                public void close() { }
            }, new float[256]));
        effect.stopProcessing();
        assertBridgeThreadEnded(effect);
        effect.unload();
        // After unload, run loads the same effect again and drives an empty stream; channel 0 must
        // come back with zero frames.
        assertEquals(0, run(effect, new float[nbChans][0], 256)[0].length);
    }

    /**
     * Waits up to 5 s for each live thread whose name is the effect's name followed by "-", and
     * fails if one is still running.
     */
    private static void assertBridgeThreadEnded(IEffect effect) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith(effect.getName() + "-")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
    }

    @Test
    void aSinkFailureReachesTheHostWhenTheChannelsRunOneAfterAnother() {
        // Set before getPlugin so that the effect is built with it, and cleared in finally so that
        // later tests do not inherit it.
        System.setProperty("ch.tachyon.tunnel.threads", "1");
        try {
            IPushEffect effect = StaticLoader.getPlugin(IPushEffect.class, PushGain.class);
            ProcessingInfo info = new ProcessingInfo(2, 44100, 24, 256);
            effect.load(info);
            effect.startProcessing(info);
            IMultiChanAudioSink full = new IMultiChanAudioSink() {
                public void writeSamples(float[][] buffer) { throw new IllegalStateException("full"); }
                public void close() { }
            };
            // The two channels of PushGain run one after another; the sink's exception must reach
            // the caller of process.
            assertThrows(IllegalStateException.class, () -> effect.process(new float[2][256], 256, full));
        } finally {
            System.clearProperty("ch.tachyon.tunnel.threads");
        }
    }

    @Test
    void aLookAheadPluginSeesZerosPastTheEndOfAPushedStream() {
        // Channel 1 of a two-channel signal, offset by 0.1, so it is non-zero from the start. 999
        // frames in one 1000-frame host chunk end the stream on the first call, and 999 = 3 * 300
        // + 99 leaves a short last LookAhead chunk.
        float[][] input = {signal(2, 999)[1]};
        float[] expected = new float[999];
        // The last two expected frames add 0, the zeros the plug-in must see past the end.
        for (int i = 0; i < 999; i++) expected[i] = input[0][i] + (i + 2 < 999 ? input[0][i + 2] : 0);
        assertArrayEquals(expected, run(StaticLoader.getPlugin(ISingleChanPushEffect.class, LookAhead.class), input, 1000)[0], 1e-6f);
    }

    @Test
    void singleChanPluginRunsOneInstancePerChannel() throws Exception {
        float[][] input = signal(2, 1000);
        // If one instance saw both channels its running sums would mix, far beyond the 1e-3
        // tolerance.
        float[][] output = run(StaticLoader.getPlugin(IPullEffect.class, Sum.class), input, 256);
        float[][] expected = direct(Sum.class, input);
        for (int c = 0; c < 2; c++) assertArrayEquals(expected[c], output[c], 1e-3f);
    }

    @Test
    void midSidePluginWorksOnMidAndSide() throws Exception {
        float[][] input = signal(2, 1000);
        // The bridge converts to mid = (L+R)/2 and side = (L-R)/2, applies Abs to each and
        // converts back: L = -0.5, R = 0.1 gives mid -0.2, side -0.3, then 0.2 and 0.3, so output
        // L 0.5, R -0.1.
        float[][] output = run(StaticLoader.getPlugin(IPullEffect.class, Abs.class), input, 256);
        for (int i = 0; i < 1000; i++) {
            float mid = Math.abs((input[0][i] + input[1][i]) / 2), side = Math.abs((input[0][i] - input[1][i]) / 2);
            assertEquals(mid + side, output[0][i], 1e-6f);
            assertEquals(mid - side, output[1][i], 1e-6f);
        }
    }
}
