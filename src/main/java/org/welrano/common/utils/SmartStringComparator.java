/*
 * Compares strings in natural order by splitting each into runs of digits and runs of other
 * characters. Token kinds are checked first over the shared length, with a number ranked before
 * text at the first differing position. Then tokens are compared pairwise: numbers by digit count
 * and then digits, text by an optional Collator or by an accent- and case-folding rule with
 * tie-breaks. If all shared tokens match, the string with fewer tokens comes first.
 */
package org.welrano.common.utils;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class SmartStringComparator implements Comparator<String> {
	private final Collator collator;

	/**
	 * With a null collator, text runs use the built-in accent- and case-folding comparison.
	 */
	public SmartStringComparator(final Collator col) {
		this.collator = col;
	}

	public SmartStringComparator() {
		this(null);
	}

	@Override
	public int compare(final String a, final String b) {
		// Both strings are tokenized again on every call; a null argument throws
		// NullPointerException.
		final List<IToken> tokens1 = tokenize(a);
		final List<IToken> tokens2 = tokenize(b);

		// Example: "1a" against "a1" gives number-text against text-number, so -1 comes back at
		// position 0 before any values are compared.
		int result = compareTokenTypes(tokens1, tokens2);
		if (result != 0) {
			return result;
		}

		final int minSize = Math.min(tokens1.size(), tokens2.size());
		for (int i = 0; i < minSize; i++) {
			// The type check guarantees matching token classes at each index up to minSize, which
			// the casts in both compareTo methods rely on.
			result = tokens1.get(i).compareTo(tokens2.get(i));
			if (result != 0) {
				return result;
			}
		}

		// Example: "a" and "a1" match on their first token, so the one-token string comes first.
		return Integer.compare(tokens1.size(), tokens2.size());
	}

	private List<IToken> tokenize(final String a) {
		final List<IToken> result = new ArrayList<>();

		StringBuilder currentToken = new StringBuilder();
		// Starting as text means a leading digit flushes an empty builder, which flushTo skips.
		boolean isCurrentlyDigit = false;

		for (int i = 0; i < a.length(); i++) {
			final char ch = a.charAt(i);
			// Character.isDigit also accepts non-ASCII decimal digits, which join number runs.
			final boolean isDigit = Character.isDigit(ch);
			if (isDigit != isCurrentlyDigit) {
				flushTo(result, currentToken, isCurrentlyDigit);
				currentToken = new StringBuilder();
				isCurrentlyDigit = isDigit;
			}
			currentToken.append(ch);
		}

		flushTo(result, currentToken, isCurrentlyDigit);

		return result;
	}

	private void flushTo(final List<IToken> result, final StringBuilder currentToken, final boolean isCurrentlyDigit) {
		if (currentToken.length() > 0) {
			if (isCurrentlyDigit) {
				result.add(new NumberString(currentToken.toString()));
			} else {
				result.add(new SmartString(currentToken.toString()));
			}
		}
	}

	private static int compareTokenTypes(final List<IToken> tokens1, final List<IToken> tokens2) {
		final int size = Math.min(tokens1.size(), tokens2.size());
		for (int i = 0; i < size; i++) {
			final Class<? extends IToken> c1 = tokens1.get(i).getClass();
			final Class<? extends IToken> c2 = tokens2.get(i).getClass();
			if (!c1.equals(c2)) {
				if (c1.equals(NumberString.class)) {
					return -1;
				} else {
					return 1;
				}
			}
		}
		return 0;
	}

	private interface IToken extends Comparable<IToken>, CharSequence {
	}

	private class NumberString implements IToken {
		private final String number;

		public NumberString(final String number) {
			this.number = number;
		}

		@Override
		public int compareTo(final IToken otherToken) {
			final NumberString other = (NumberString) otherToken;
			// Digit count decides first, so 9 sorts before 10 and, since leading zeros count, 007
			// after 10; equal lengths fall back to character order.
			int result = Integer.compare(this.number.length(), other.number.length());
			if (result != 0) {
				return result;
			}
			return this.number.compareTo(other.number);
		}

		@Override
		public String toString() {
			return number;
		}

		@Override
		public int length() {
			return number.length();
		}

		@Override
		public char charAt(final int index) {
			return number.charAt(index);
		}

		@Override
		public CharSequence subSequence(final int start, final int end) {
			return number.subSequence(start, end);
		}
	}

	private class SmartString implements IToken {
		private final String text;

		public SmartString(final String text) {
			this.text = text;
		}

		@Override
		public int length() {
			return text.length();
		}

		@Override
		public char charAt(final int index) {
			return text.charAt(index);
		}

		@Override
		public CharSequence subSequence(final int start, final int end) {
			return text.subSequence(start, end);
		}

		@Override
		public String toString() {
			return text;
		}

		@Override
		public int compareTo(final IToken otherToken) {
			final SmartString other = (SmartString) otherToken;

			if (collator != null) {
				return collator.compare(this.text, other.text);
			}

			// NFKD splits accented letters into base letter plus combining mark, and ACCENTS
			// strips the marks, so é compares as e.
			String a1 = removeAccents(this.text);
			String a2 = removeAccents(other.text);

			final String u1 = a1.toLowerCase();
			final String u2 = a2.toLowerCase();
			int result = u1.compareTo(u2);
			if (result != 0) {
				return result;
			}

			result = a1.compareTo(a2);
			if (result != 0) {
				// Among case-insensitive equals the order is negated, so "a" (97) sorts before "A"
				// (65).
				return -result;
			}

			// Raw text breaks the last tie, so different texts never compare equal, e.g. "e" comes
			// before "é".
			return this.text.compareTo(other.text);
		}

		private String removeAccents(final String input) {
			return ACCENTS.matcher(Normalizer.normalize(input, Normalizer.Form.NFKD)).replaceAll("");
		}
	}

	private static final Pattern ACCENTS = Pattern.compile("\\p{M}");
}
