/*
 * Checks that a fork of one two-channel source gives each of two readers every frame in order when
 * they read at different paces. This holds with and without pooled buffers enabled through
 * GlobalSettings.preventGc, and also when that flag is switched on after the fork exists.
 */
package org.welrano.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.tachyon.tunnel.host.MultiChanArraySource;

import org.junit.jupiter.api.Test;

class MultiChanAudioSourceForkTest {
	private static final int FRAMES = 1000;

	@Test
	void readersAtDifferentPacesGetAllSamples() {
		readAndCheck(() -> {
		});
	}

	@Test
	void pooledBuffersGiveTheSameSamples() {
		GlobalSettings.preventGc.set(true);
		try {
			readAndCheck(() -> {
			});
		} finally {
			// Resets the shared flag so later tests start with it off.
			GlobalSettings.preventGc.set(false);
		}
	}

	@Test
	void pooledBuffersWorkWhenTheFlagIsSetAfterTheForkIsBuilt() {
		try {
			readAndCheck(() -> GlobalSettings.preventGc.set(true));
		} finally {
			GlobalSettings.preventGc.set(false);
		}
	}

	/**
	 * Reader 0 reads 100 frames and reader 1 reads 37 in turn, until both get nothing more.
	 * afterBuilding runs once the fork is built, before the first read.
	 */
	private static void readAndCheck(final Runnable afterBuilding) {
		// Channel 0 holds 0 to 999 and channel 1 their negatives, so any dropped, repeated or
		// swapped frame changes the arrays compared at the end.
		final float[][] data = new float[2][FRAMES];
		for (int i = 0; i < FRAMES; i++) {
			data[0][i] = i;
			data[1][i] = -i;
		}
		final MultiChanAudioSourceFork fork = new MultiChanAudioSourceFork(new MultiChanArraySource(data, 44100), 2, 2, "fork", new String[] { "a", "b" });
		afterBuilding.run();
		final int[] chunks = { 100, 37 };
		final float[][][] read = new float[2][2][FRAMES];
		final int[] done = new int[2];
		boolean more = true;
		// Each pass lets both readers read once, and the loop ends after a pass that gives neither
		// reader any frames. Reader 0 finishes after 10 passes; reader 1 after 28, because 27
		// reads of 37 make 999 and the 28th gives 1. A 29th pass then returns 0 to both.
		while (more) {
			more = false;
			for (int r = 0; r < 2; r++) {
				final float[][] out = new float[2][chunks[r]];
				final int n = fork.getSource(r).readSamples(out);
				for (int chan = 0; chan < 2; chan++) {
					System.arraycopy(out[chan], 0, read[r][chan], done[r], n);
				}
				done[r] += n;
				more |= n > 0;
			}
		}
		for (int r = 0; r < 2; r++) {
			assertEquals(FRAMES, done[r]);
			assertArrayEquals(data, read[r]);
		}
	}
}
