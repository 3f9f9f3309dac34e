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

import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class MultiThreadingTest {

    static Stream<Arguments> cases() {
        return Stream.of(Arguments.of(MtGain.class, ISingleChanPullEffect.class, 1),
                Arguments.of(MtGain.class, ISingleChanPushEffect.class, 1),
                Arguments.of(MtMcGain.class, IPullEffect.class, 2),
                Arguments.of(MtMcGain.class, IPushEffect.class, 2));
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
        float[][] single = runOn(1, plugin, host, input, false);
        assertArrayEquals(single, runOn(4, plugin, host, input, true));
    }
}
