/*
 * Checks that the cache returns stored values, and null for absent keys. It holds values weakly,
 * so a value with no other reference is collected while its key stays in the map.
 */
package org.welrano.common.struct;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tachyon.tunnel.engine.utils.GcUtils;

import org.junit.jupiter.api.Test;

class SimpleCacheMapTest {
	@Test
	void valuesAreHeldWeakly() {
		final SimpleCacheMap<String, Object> map = new SimpleCacheMap<>();
		Object value = new Object();
		map.putItem("k", value);
		assertSame(value, map.getItem("k"));
		assertNull(map.getItem("missing"));

		value = null;
		// The local is cleared first, so the test holds no strong reference; map.get returns the
		// stored reference object, which assertGC watches until the value is collected.
		assertTrue(GcUtils.assertGC(map.get("k")));
		assertNull(map.getItem("k"));
		assertTrue(map.containsKey("k"));
	}
}
