/*
 * Helpers that push the JVM into garbage collection by allocating large blocks until
 * OutOfMemoryError, which forces the collector to clear soft references, and then calling gc() and
 * checking references.
 */
package ch.tachyon.tunnel.engine.utils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class GcUtils {

    public static void forceGC() {
        // A softly reachable object is cleared only under memory pressure, so this reference going
        // null shows that a full collection ran.
        SoftReference<Object> tester = new SoftReference<Object>(new Object());
        try {
            // force garbage collection by filling memory
            int amount = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8 + 1);
            double ds[] = new double[amount];
        } catch (OutOfMemoryError e) { /* ignore */
        }
        // gc and finalization are retried for at most one second, until the soft reference is
        // cleared.
        long deadline = System.currentTimeMillis() + 1000;
        while ((tester.get() != null) && (System.currentTimeMillis() < deadline)) {
            Runtime.getRuntime().gc();
            Runtime.getRuntime().runFinalization();
        }
    }

    /**
     * Takes as much heap as possible and then releases it. Blocks double from 4 KiB until an
     * allocation fails; then blocks of the failing size are taken again and again, halving on each
     * failure down to 4 KiB, so the remaining gaps are filled with smaller pieces.
     */
    public static void fillHeap() {
        System.gc();

        final int MIN_SIZE = 4 * 1024;
        List<byte[]> filler = new ArrayList<byte[]>();

        int size = MIN_SIZE;
        byte[] data;
        try {
            // first allocate until fail
            while (true) {
                data = new byte[size];
                filler.add(data);
                size *= 2;
                // Doubling past 2^30 overflows to a negative int, so the size is clamped to
                // Integer.MAX_VALUE.
                if (size < 0) {
                    size = Integer.MAX_VALUE;
                }
            }
        } catch (OutOfMemoryError e) {
            // ok
        }
        while (size > MIN_SIZE) {
            // second allocate until fail
            try {
                data = new byte[size];
                filler.add(data);
            } catch (OutOfMemoryError ex) {
                size /= 2;
            }
        }
        // Dropping the list makes every block unreachable before the final collection.
        filler.clear();
        filler = null;
        System.gc();
        System.runFinalization();
    }

    /**
     * Returns true once ref is cleared, checking up to 50 times. Between checks it collects and
     * grows a list of blocks, starting at 100000 bytes and growing by 1.3 (130000, then 169000,
     * halving after an OutOfMemoryError). It also sleeps 321 ms in every third round, so a false
     * result comes after 17 sleeps.
     */
    public static boolean assertGC(Reference<?> ref) {
        List<byte[]> alloc = new ArrayList<byte[]>();
        int size = 100000;
        for (int i = 0; i < 50; i++) {
            if (ref.get() == null) {
                alloc = null;
                System.gc();
                return true;
            }
            System.gc();
            try {
                System.runFinalization();
                alloc.add(new byte[size]);
                size *= 1.3;
            } catch (OutOfMemoryError error) {
                size /= 2;
            }

            try {
                if (i % 3 == 0) {
                    Thread.sleep(321);
                }
            } catch (InterruptedException e) { /* ignore */
            }
        }
        alloc = null;
        return false;
    }
}
