/*
 * Checks the natural string order: digit runs compare by numeric value, then letters compare
 * ignoring accents and case, with accents and then case breaking ties. A supplied Collator
 * replaces the built-in folding.
 */
package org.welrano.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class SmartStringComparatorTest {
	/**
	 * Each neighbouring pair is checked in both directions, so the comparator must give opposite
	 * signs, not just a negative result one way.
	 */
	private static void assertOrder(final Comparator<String> c, final String... s) {
		for (int i = 0; i + 1 < s.length; i++) {
			assertTrue(c.compare(s[i], s[i + 1]) < 0, s[i] + " < " + s[i + 1]);
			assertTrue(c.compare(s[i + 1], s[i]) > 0, s[i + 1] + " > " + s[i]);
		}
	}

	@Test
	void numbersByValueThenAccentsThenCase() {
		final SmartStringComparator c = new SmartStringComparator();
		assertOrder(c, "a2", "a10", "a13");
		// The empty string sorts first and a leading number sorts before letters; "a" precedes
		// "a1" as its prefix.
		assertOrder(c, "", "1b", "a", "a1");
		assertOrder(c, "a", "A", "b");
		assertOrder(c, "e", "é", "É", "f");
		assertEquals(0, c.compare("x1y", "x1y"));
	}

	@Test
	void collatorReplacesTheFolding() {
		final Collator collator = Collator.getInstance(Locale.ROOT);
		collator.setStrength(Collator.PRIMARY);
		final SmartStringComparator c = new SmartStringComparator(collator);
		// At PRIMARY strength the collator ignores accent and case, so "é2" equals "E2", while
		// digit runs still compare by value: 2 before 10.
		assertEquals(0, c.compare("é2", "E2"));
		assertOrder(c, "E2", "e10");
	}
}
