package ch.tachyon.tunnel.common.utils;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Reports errors and warnings through java.util.logging, under the name of the calling class.
 **/
public class Debug {

    public static void error(Throwable ex) {
        log(Level.SEVERE, ex, String.valueOf(ex));
    }

    /**
     * The message is a MessageFormat pattern, such as "Not a plugin: {0}".
     **/
    public static void error(String message, Object... args) {
        log(Level.SEVERE, null, message, args);
    }

    public static void warn(Throwable ex) {
        log(Level.WARNING, ex, String.valueOf(ex));
    }

    public static void warn(String message, Object... args) {
        log(Level.WARNING, null, message, args);
    }

    private static void log(Level level, Throwable ex, String message, Object... args) {
        // The first frame outside this class is the caller the record is attributed to.
        StackWalker.StackFrame caller = StackWalker.getInstance()
                .walk(frames -> frames.filter(f -> !f.getClassName().equals(Debug.class.getName())).findFirst())
                .orElse(null);
        LogRecord record = new LogRecord(level, message);
        record.setParameters(args);
        record.setThrown(ex);
        String loggerName = Debug.class.getName();
        if (caller != null) {
            loggerName = caller.getClassName();
            record.setSourceClassName(caller.getClassName());
            record.setSourceMethodName(caller.getMethodName());
        }
        record.setLoggerName(loggerName);
        Logger.getLogger(loggerName).log(record);
    }

}
