/*
 * Checks that @MultiThreading plug-ins give the same output with four threads as with one, and are
 * parallelized only when allowed. runOn sets the shared MtContext thread count before the effect
 * is built, runs it in 512-frame chunks and checks isParallelized. resetThreads sets the count
 * back to 0 after each test, so no test inherits another's count.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import static ch.tachyon.tunnel.engine.bridges.BridgePlugins.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.StaticLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** A hang fails the test. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MultiThreadingTest {

    /**
     * The third value is the channel count: 1 for single-channel hosts, 2 for the others.
     */
    static Stream<Arguments> cases() {
        return Stream.of(Arguments.of(MtGain.class, ISingleChanPullEffect.class, 1),
                Arguments.of(MtGain.class, ISingleChanPushEffect.class, 1),
                Arguments.of(MtMcGain.class, IPullEffect.class, 2),
                Arguments.of(MtMcGain.class, IPushEffect.class, 2),
                Arguments.of(MtPushGain.class, ISingleChanPullEffect.class, 1),
                Arguments.of(MtMcPushGain.class, IPullEffect.class, 2));
    }

    @AfterEach
    void resetThreads() {
        ((MtContext) StaticLoader.getMtcontext()).setNbThreads(0);
    }

    private float[][] runOn(int nbThreads, Class<? extends IPlugin> plugin, Class<? extends IEffect> host,
            float[][] input, boolean parallelized) {
        ((MtContext) StaticLoader.getMtcontext()).setNbThreads(nbThreads);
        IEffect effect = StaticLoader.getPlugin(host, plugin);
        float[][] output = run(effect, input, 512);
        assertEquals(parallelized, ((PluginToHostWrapper<?>) effect).isParallelized());
        return output;
    }

    @ParameterizedTest
    @MethodSource("cases")
    void fourThreadsGiveTheOutputOfOne(Class<? extends IPlugin> plugin, Class<? extends IEffect> host, int nbChans) {
        float[][] input = signal(nbChans, 20000);
        // 20000 frames in 512-frame chunks is 39 full chunks and 32 frames; Gain's varying sleep
        // makes parallel chunks finish out of order, yet the output must match exactly.
        float[][] single = runOn(1, plugin, host, input, false);
        assertArrayEquals(single, runOn(4, plugin, host, input, true));
    }

    @ParameterizedTest
    @ValueSource(classes = {ISingleChanPullEffect.class, ISingleChanPushEffect.class})
    void aHistoryTooLongToParallelizeIsProcessedChunkAfterChunkAsByOneThread(Class<? extends IEffect> host) {
        float[][] input = signal(1, 20000);
        // With 8192 frames of history per 512-frame chunk, even four threads must leave the effect
        // unparallelized, with output equal to one thread.
        float[][] single = runOn(1, MtLongHistoryDelay.class, host, input, false);
        assertArrayEquals(single, runOn(4, MtLongHistoryDelay.class, host, input, false));
    }

    @Test
    void expandedChannelsAsManyAsThreadsGiveTheWholeStreamForAnyPullLengths() throws Exception {
        // The threads of the pool that processes the channels side by side
        System.setProperty("ch.tachyon.tunnel.threads", "4");
        try {
            ((MtContext) StaticLoader.getMtcontext()).setNbThreads(4);
            float[][] input = signal(4, 5000);
            for (Class<? extends IPlugin> plugin : List.of(Gain.class, MtGain.class))
                assertArrayEquals(direct(Gain.class, input),
                        run(StaticLoader.getPlugin(IPullEffect.class, plugin), input, 300, 1024, 77));
        } finally {
            System.clearProperty("ch.tachyon.tunnel.threads");
        }
    }
}
