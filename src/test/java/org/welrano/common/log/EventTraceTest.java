/*
 * Checks that errors and warnings logged through Debug reach the event trace. The exceptions view
 * holds only the error with its stack trace, and the log holds one line per event. With names
 * hidden, each «...» marked value is replaced by a Base64 SHA-1 digest, and the mapping is
 * recorded in the given map.
 */
package org.welrano.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tachyon.tunnel.common.utils.Debug;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EventTraceTest {
	@Test
	void debugCallsReachTheTraceWithFileNamesHiddenOrKept() throws Exception {
		LogFormatter.setup();
		// Clearing the trace ensures only the two calls below are counted.
		EventTrace.clear();
		Debug.error(new IllegalStateException("boom"));
		Debug.warn("open «{0}»", "/tmp/secret.txt");

		final String exceptions = EventTrace.getExceptions(true, new HashMap<>());
		assertTrue(exceptions.contains("SEVERE") && exceptions.contains("IllegalStateException: boom"), exceptions);
		assertTrue(exceptions.contains("\tat " + EventTraceTest.class.getName()), exceptions);
		// The warning carries no exception, so it must not appear in the exceptions view.
		assertFalse(exceptions.contains("open"), exceptions);

		final String log = EventTrace.getLog(true, new HashMap<>());
		// Two lines: the error's message without its stack frames, and the warning with the file
		// name kept but its guillemets removed.
		assertEquals(2, log.split("\n").length, log);
		assertTrue(log.contains("IllegalStateException: boom") && !log.contains("\tat "), log);
		assertTrue(log.contains("WARNING") && log.contains("open /tmp/secret.txt"), log);

		final Map<String, String> replacements = new HashMap<>();
		final String hidden = EventTrace.getLog(false, replacements);
		// Expected replacement: SHA-1 of the UTF-8 path, Base64 encoded and wrapped in guillemets.
		final byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("/tmp/secret.txt".getBytes(StandardCharsets.UTF_8));
		final String hash = "«" + Base64.getEncoder().encodeToString(sha1) + "»";
		assertTrue(hidden.contains("open " + hash) && !hidden.contains("secret"), hidden);
		assertEquals(Map.of("/tmp/secret.txt", hash), replacements);
	}
}
