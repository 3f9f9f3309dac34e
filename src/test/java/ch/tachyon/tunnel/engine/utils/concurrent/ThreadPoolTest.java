/*
 * Tests the thread pool. Waiting for queued tasks must also wait for a task a worker has already
 * taken. A task factory whose first run throws must be run again on a later wake-up, until it
 * removes itself.
 */
package ch.tachyon.tunnel.engine.utils.concurrent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

    /**
     * A task that does nothing, submitted only to wake a pool thread.
     */
    private static final Task NOTHING = new Task() {
        public void run() {}
    };

    @Test
    void waitingForQueuedTasksWaitsForTheOnesAlreadyRunning() throws Exception {
        ThreadPool pool = new ThreadPool("test", 2);
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean();
        pool.submitAsync(new Task() {
            public void run() {
                started.countDown();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    return;
                }
                done.set(true);
            }
        });
        // The latch guarantees the task has left the queue and is running, so the wait below
        // covers a task in progress rather than one still queued.
        started.await();
        pool.waitForCurrentlyQueuedTasks();
        // The task sleeps 200 ms before setting the flag, so a wait that returned early would see
        // false.
        assertTrue(done.get());
        pool.dispose();
    }

    @Test
    void factoryThatThrowsIsRunAgain() throws Exception {
        ThreadPool pool = new ThreadPool("test", 2);
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch ranAgain = new CountDownLatch(1);
        Task factory = new Task() {
            public void run() {
                // Only the first run throws; the second removes the factory from inside its own
                // run, so it is not run again, and then releases the latch.
                if (runs.incrementAndGet() == 1) {
                    throw new IllegalStateException("first run");
                }
                pool.removeSelfTaskFactory();
                ranAgain.countDown();
            }
        };
        try {
            pool.addTaskFactory(factory);
        } catch (IllegalStateException ex) {
            // The first run may fail here or on a pool thread.
        }
        // Wakes a pool thread, which runs the factories again.
        pool.executeAndWait(NOTHING);
        // The five-second bound makes the test fail rather than hang if the factory is never run
        // again.
        assertTrue(ranAgain.await(5, TimeUnit.SECONDS));
        pool.dispose();
    }
}
