/*
 * Lets threads pass a section one at a time in ticket order: a thread holding ticket n enters only
 * when the shared clock equals n, and leaving advances the clock and unparks whichever thread
 * registered for the new value. Waiting threads register in a ring of slots indexed by ticket
 * modulo the ring size, so two waiting tickets that differ by a multiple of that size would share
 * one slot.
 */
package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public class SerialSection {

    private AtomicLong clock = new AtomicLong(0);
    private final AtomicReference<Thread>[] waiters;
    private final int queueSize;
    private final long mask;

    @SuppressWarnings("unchecked")
    public SerialSection(ThreadPool threadPool) {
        int poolSize = threadPool.getPoolSize();
        // Round up to a power of two so the clock can be masked into a slot index
        int size = 1;
        // For a pool of 6 threads this gives size 8 and mask 7, so ticket 13 uses slot 5.
        for (; size < poolSize; size *= 2);
        queueSize = size;
        mask = size - 1;
        waiters = new AtomicReference[queueSize];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new AtomicReference<Thread>(null);
        }
    }

    public void enterSerialSection(long threadClock) {
        if (threadClock == clock.get())
            return;
        int index = (int) (threadClock & mask);
        waiters[index].set(Thread.currentThread());
        // The clock is re-read after registering, so a leave that ran between the first check and
        // the set is still seen; the loop also covers park returning without an unpark.
        while (threadClock != clock.get()) {
            LockSupport.park();
        }
        waiters[index].set(null);

    }

    public boolean enterSerialSection(long threadClock, long timeOutNano) {
        if (threadClock == clock.get())
            return true;
        int index = (int) (threadClock & mask);
        waiters[index].set(Thread.currentThread());
        long deadline = System.nanoTime() + timeOutNano;
        long delay = timeOutNano;
        while (threadClock != clock.get()) {
            if (delay <= 0) {
                return false;
            }
            LockSupport.parkNanos(delay);
            delay = deadline - System.nanoTime();
        }
        waiters[index].set(null);
        return true;
    }

    public void leaveSerialSection() {
        long nextClock = clock.incrementAndGet();
        int index = (int) (nextClock & mask);
        Thread next = waiters[index].get();
        if (next != null) {
            LockSupport.unpark(next);
        }
    }

    public void sync(long threadClock) {
        enterSerialSection(threadClock);
        leaveSerialSection();
    }

}
