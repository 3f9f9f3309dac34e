package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.utils.Monitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands items from producer tasks to a consumer in the order of their clocks, whatever order
 * the tasks finish in. A producer whose clock is <code>capacity</code> or more ahead of the
 * next clock taken waits, so that the buffer it fills is not one still to be read.
 */
public class ClockedAsynchronousQueue<T> {

	private final int capacity;
	private final Object lock = new Monitor("ClockedAsynchronousQueue");
	private final Map<Long, T> items = new HashMap<Long, T>();
	private long nextTake;
	private boolean disposed;

	public ClockedAsynchronousQueue(int capacity) {
		this.capacity = capacity;
	}

	public void put(long clock, T item) {
		synchronized (lock) {
			while (!disposed && clock >= nextTake + capacity) {
				waitLock();
			}
			items.put(clock, item);
			lock.notifyAll();
		}
	}

	/**
	 * Waits for the item of the given clock, or returns null once the queue is disposed.
	 */
	public T take(long clock) {
		synchronized (lock) {
			while (!disposed && !items.containsKey(clock)) {
				waitLock();
			}
			nextTake = clock + 1;
			lock.notifyAll();
			return items.remove(clock);
		}
	}

	/**
	 * Releases every waiting thread.
	 */
	public void dispose() {
		synchronized (lock) {
			disposed = true;
			lock.notifyAll();
		}
	}

	private void waitLock() {
		try {
			lock.wait();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			dispose();
		}
	}
}
