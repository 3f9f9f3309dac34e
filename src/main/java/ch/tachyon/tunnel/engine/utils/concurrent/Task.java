package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * A unit of work run by a {@link ThreadPool}.
 */
public abstract class Task implements Runnable {

	private volatile CountDownLatch latch;

	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}

	/**
	 * Called by the pool once the task has run; counts the latch down, when there is one.
	 */
	public void setTerminated() {
		CountDownLatch latch = this.latch;
		if (latch != null) {
			latch.countDown();
		}
	}
}
