package org.welrano.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * One formatted log record: time, level, source class and method, and message.
 */
public class LogEntry {
	private final long millis;
	private final Level level;
	private final String sourceClassName;
	private final String sourceMethodName;
	private final String message;

	public LogEntry(final long millis, final Level level, final String sourceClassName, final String sourceMethodName, final String message) {
		this.millis = millis;
		this.level = level;
		this.sourceClassName = sourceClassName;
		this.sourceMethodName = sourceMethodName;
		this.message = message;
	}

	/**
	 * The same entry with only the first line of its message, such as an exception without its
	 * stack trace.
	 */
	public LogEntry shortened() {
		final int end = message.indexOf('\n');
		if (end < 0) {
			return this;
		}
		return new LogEntry(millis, level, sourceClassName, sourceMethodName, message.substring(0, end));
	}

	@Override
	public String toString() {
		final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
		return time + " " + level + " " + sourceClassName + "." + sourceMethodName + ": " + message;
	}
}
