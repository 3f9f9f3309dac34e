/*
 * Keeps two bounded in-memory histories of log entries, one for all entries and one for entries
 * carrying exceptions, and renders either as text. Every public method is static synchronized on
 * the class, so adds, snapshots and rendering never interleave. Rendering joins entry strings with
 * newlines and then either unwraps names marked with « » or replaces each marked name with a hash
 * token. Hashed names can be recorded in a caller-supplied map and replaced in later text as well.
 */
package org.welrano.common.log;

import ch.tachyon.tunnel.common.utils.Debug;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventTrace {
	/**
	 * Each list holds at most this many entries; adding the 1001st drops the oldest.
	 */
	private static final int MAX_LOG_LINES = 1000;

	private static final List<LogEntry> logEntries = new LinkedList<>();
	private static final List<LogEntry> exceptionEntries = new LinkedList<>();

	public static synchronized void addLogEntry(final LogEntry logEntry) {
		logEntries.add(logEntry);

		while (logEntries.size() > MAX_LOG_LINES) {
			logEntries.remove(0);
		}
	}

	public static synchronized void addExceptionEntry(final LogEntry logEntry) {
		exceptionEntries.add(logEntry);

		while (exceptionEntries.size() > MAX_LOG_LINES) {
			exceptionEntries.remove(0);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock while new entries arrive.
	 */
	public static synchronized List<LogEntry> getLogEntries() {
		return new ArrayList<>(logEntries);
	}

	public static synchronized List<LogEntry> getExceptionEntries() {
		return new ArrayList<>(exceptionEntries);
	}

	public static synchronized String getLog(final boolean includeFileNames, final Map<String, String> replacements) {
		final StringBuilder result = new StringBuilder();
		for (final LogEntry entry : logEntries) {
			result.append(entry.toString() + "\n");
		}
		return process(result.toString(), includeFileNames, replacements);
	}

	public static synchronized String getExceptions(final boolean includeFileNames, final Map<String, String> replacements) {
		final StringBuilder result = new StringBuilder();
		for (final LogEntry entry : exceptionEntries) {
			result.append(entry.toString() + "\n");
		}
		return process(result.toString(), includeFileNames, replacements);
	}

	private static String process(final String text, final boolean includeFileNames, final Map<String, String> replacements) {
		String result = text;

		if (includeFileNames) {
			// Keeps the name and drops the markers, e.g. «track.wav» becomes track.wav.
			result = result.replaceAll("«(.*?)»", "$1");
		} else {
			try {
				final MessageDigest digest = MessageDigest.getInstance("SHA-1");

				final Pattern pattern = Pattern.compile("«(.*?)»");
				final StringBuffer sb = new StringBuffer();
				final Matcher m = pattern.matcher(result);
				while (m.find()) {
					final String fileName = m.group(1);
					// SHA-1 gives 20 bytes, which Base64 renders as 28 characters, so a given name
					// always maps to the same fixed-length token; digest resets itself after each
					// call.
					final byte[] hash = digest.digest(fileName.getBytes(StandardCharsets.UTF_8));
					final String replacement = "«" + Base64.getEncoder().encodeToString(hash) + "»";
					// appendReplacement treats $ and \ specially, but the Base64 alphabet has
					// neither, so the token is inserted literally.
					m.appendReplacement(sb, replacement);

					// Names shorter than six characters are hashed in place but not recorded, so
					// their unmarked occurrences stay as they are.
					if (fileName.length() >= 6) {
						replacements.put(fileName, replacement);
					}
				}
				m.appendTail(sb);
				result = sb.toString();
			} catch (final NoSuchAlgorithmException ex) {
				Debug.error(ex);
			}

			// Each recorded name, including ones added by earlier calls that shared this map, is
			// replaced wherever it appears unmarked; this also runs if hashing failed.
			for (final Map.Entry<String, String> entry : replacements.entrySet()) {
				final String fileName = entry.getKey();
				if (result.contains(fileName)) {
					final String replacement = entry.getValue();
					result = result.replace(fileName, replacement);
				}
			}
		}
		return result;
	}

	public static synchronized void clear() {
		logEntries.clear();
		exceptionEntries.clear();
	}
}
