/*
 * Formats log records as LogEntry strings and wires the root logger. setup stores a console level
 * and an event-trace level, gives every root handler a shared LogFormatter and the console level,
 * swaps any EventTraceHandler for a fresh one at the event-trace level, and sets the root logger
 * to the lower of the two. EventTraceHandler reads the stored levels back through getMinLogLevel
 * to filter records.
 */
package org.welrano.common.log;

import ch.tachyon.tunnel.common.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogFormatter extends Formatter {
	/**
	 * volatile makes levels stored by setup visible to every thread that logs; these defaults hold
	 * until setup runs.
	 */
	private static volatile Level logLevel = Level.WARNING;
	private static volatile Level eventTraceLevel = Level.INFO;

	public LogFormatter() {
		super();
	}

	@Override
	public String format(final LogRecord record) {
		String formattedMessage = formatMessage(record);
		LogEntry entry = new LogEntry(record.getMillis(), record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), formattedMessage);
		return entry.toString() + Utils.NEW_LINE;
	}

	@Override
	public synchronized String formatMessage(final LogRecord record) {
		StringBuilder formattedMessage = new StringBuilder();
		// format header
		String message = record.getMessage();
		if (message == null)
			message = "";
		// Newlines become spaces so the header stays on one line; only an appended stack trace
		// spans lines.
		message = message.replace('\n', ' ');
		// MessageFormat runs only when parameters exist, so a message without them keeps braces
		// and single quotes literally.
		if (record.getParameters() != null && record.getParameters().length > 0)
			formattedMessage.append(MessageFormat.format(message, record.getParameters()));
		else
			formattedMessage.append(message);
		// format stack trace
		Throwable ex = record.getThrown();
		if (ex != null) {
			formattedMessage.append("\n");
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			formattedMessage.append(writer.getBuffer());
		}

		return formattedMessage.toString();
	}

	public static void setup() {
		setup(Level.WARNING, Level.INFO);
	}

	public static void setup(final Level logLevel, final Level eventTraceLevel) {
		LogFormatter.logLevel = logLevel;
		LogFormatter.eventTraceLevel = eventTraceLevel;

		Logger l = Logger.getLogger("");

		Handler toRemove = null;

		Formatter formatter = new LogFormatter();
		// A trace handler found here was added by an earlier setup, so a repeated call replaces it
		// rather than restyling it.
		for (Handler h : l.getHandlers()) {
			if (h instanceof EventTraceHandler) {
				toRemove = h;
			} else {
				h.setFormatter(formatter);
				h.setLevel(logLevel);
			}
		}

		if (toRemove != null) {
			l.removeHandler(toRemove);
		}

		final EventTraceHandler etHandler = new EventTraceHandler();
		etHandler.setFormatter(formatter);
		etHandler.setLevel(eventTraceLevel);
		l.addHandler(etHandler);

		// Example: WARNING and INFO give INFO on the root, so INFO records reach every handler,
		// and a console handler at WARNING then drops them.
		l.setLevel(min(logLevel, eventTraceLevel));
	}

	public static void setupAfterSwingStart() {
		Logger l = Logger.getLogger("");
		// Reapplies the lower stored level to the root logger without touching its handlers.
		l.setLevel(getMinLogLevel());
	}

	public static Level getMinLogLevel() {
		return min(logLevel, eventTraceLevel);
	}

	private static Level min(final Level l1, final Level l2) {
		if (l1.intValue() < l2.intValue()) {
			return l1;
		}
		return l2;
	}
}
