/*
 * Checks that assertGC reports true for a weak reference whose object has no strong reference
 * left.
 */
package ch.tachyon.tunnel.engine.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;

import org.junit.jupiter.api.Test;

class GcUtilsTest {
	@Test
	void assertGcSeesAnUnreferencedObjectCollected() {
		assertTrue(GcUtils.assertGC(new WeakReference<>(new Object())));
	}
}
