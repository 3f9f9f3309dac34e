/*
 * Feeds java.util.logging records into EventTrace: plain records go to the log history, while
 * records with a throwable go in full to the exception history and shortened to the log history.
 */
package org.welrano.common.log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class EventTraceHandler extends Handler {
	@Override
	public void publish(final LogRecord record) {
		// Drops records below the lower of LogFormatter's two levels, e.g. FINE when those are
		// WARNING and INFO.
		if (record.getLevel().intValue() < LogFormatter.getMinLogLevel().intValue()) {
			return;
		}

		// Needs a formatter on this handler, as setup provides.
		final String formattedMessage = getFormatter().formatMessage(record);
		final LogEntry entry = new LogEntry(record.getMillis(), record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), formattedMessage);

		if (record.getThrown() == null) {
			EventTrace.addLogEntry(entry);
		} else {
			EventTrace.addExceptionEntry(entry);
			EventTrace.addLogEntry(entry.shortened());
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
	}
}
