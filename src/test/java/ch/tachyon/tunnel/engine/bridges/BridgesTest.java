package ch.tachyon.tunnel.engine.bridges;

import static ch.tachyon.tunnel.engine.bridges.BridgePlugins.*;
import static org.junit.jupiter.api.Assertions.*;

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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class BridgesTest {

    static final List<Class<? extends IEffect>> SINGLE = List.of(ISingleChanEffect.class, ISingleChanPullEffect.class, ISingleChanPushEffect.class);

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
        boolean simpleHost = host == ISingleChanEffect.class || host == ISimpleEffect.class;
        boolean simplePlugin = plugin == Gain.class || plugin == McGain.class;
        // A pull or push plug-in cannot be served in place
        assertEquals(simpleHost && !simplePlugin, effect == null);
        if (effect == null) return;
        assertEquals(host, effect.getInterface());
        float[][] input = signal(SINGLE.contains(host) ? 1 : 2, 1000);
        assertArrayEquals(direct(Gain.class, input), run(effect, input, 256));
    }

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
        assertArrayEquals(direct(Gain.class, input), run(StaticLoader.getPlugin(host, plugin), input, 77));
    }

    @Test
    void singleChanPluginRunsOneInstancePerChannel() throws Exception {
        float[][] input = signal(2, 1000);
        float[][] output = run(StaticLoader.getPlugin(IPullEffect.class, Sum.class), input, 256);
        float[][] expected = direct(Sum.class, input);
        for (int c = 0; c < 2; c++) assertArrayEquals(expected[c], output[c], 1e-3f);
    }

    @Test
    void midSidePluginWorksOnMidAndSide() throws Exception {
        float[][] input = signal(2, 1000);
        float[][] output = run(StaticLoader.getPlugin(IPullEffect.class, Abs.class), input, 256);
        for (int i = 0; i < 1000; i++) {
            float mid = Math.abs((input[0][i] + input[1][i]) / 2), side = Math.abs((input[0][i] - input[1][i]) / 2);
            assertEquals(mid + side, output[0][i], 1e-6f);
            assertEquals(mid - side, output[1][i], 1e-6f);
        }
    }
}
