/*
 * Wraps Thread.sleep, Object.wait and Thread.join so that an interrupt ends the call early and the
 * exception goes to Debug instead of being thrown; the caller just sees a normal return.
 */
package ch.tachyon.tunnel.engine.utils;

import ch.tachyon.tunnel.common.utils.Debug;

public class ThreadUtils {

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Debug.warn(ex);
        }
    }

    /**
     * The caller must hold obj's monitor, or wait throws IllegalMonitorStateException, which is
     * not caught here.
     */
    public static void wait(Object obj) {
        try {
            obj.wait();
        } catch (InterruptedException ex) {
            Debug.warn(ex);
        }
    }

    public static void wait(Object obj, long timeout) {
        try {
            obj.wait(timeout);
        } catch (InterruptedException ex) {
            Debug.warn(ex);
        }
    }

    public static void join(Thread thread, long millis) {
        try {
            thread.join(millis);
        } catch (InterruptedException ex) {
            Debug.error(ex);
        }
    }
}
