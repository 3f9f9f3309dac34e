/*
 * Runs Task objects on a fixed set of worker threads, or inline on the caller when fewer than two
 * threads are configured. Submitted tasks go through one shared bounded queue, while each worker
 * also has a private queue used to make every worker run a task. Workers loop in processTask,
 * which lets registered task factories run while the shared queue has room, then polls, waiting on
 * queueLock when idle; submitters notify queueLock after enqueuing. A worker that submits to or
 * waits on its own pool keeps running queued tasks instead of blocking, and dispose clears active
 * and interrupts the workers.
 */
package ch.tachyon.tunnel.engine.utils.concurrent;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Monitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple thread pool.
 */
public class ThreadPool {

	/**
	 * Either 0 or at least 2: a request for one thread gives 0, and every poolSize <= 1 check then
	 * runs work inline on the caller.
	 */
	private int poolSize;
	private int queueSize;

	private ConcurrentLinkedBlockingQueue<Task> taskQueue;

	private Object queueLock = new Monitor("ThreadPool.lock");
	private Thread[] poolThreads;
	private volatile boolean active = true;
	private List<TaskFactory> taskFactories;
	/**
	 * Set only while processFactories runs a factory on this thread, so removeSelfTaskFactory can
	 * find it.
	 */
	private ThreadLocal<TaskFactory> curFactory = new ThreadLocal<TaskFactory>();

	/**
	 * Index i belongs to pool thread i; tasks placed here are run by that thread only.
	 */
	private List<Queue<Task>> executeByEachQueue;

	public ThreadPool(String name) {
		this(name, -1);
	}

	public ThreadPool(String name, int nbThreads) {
		active = true;
		if (nbThreads <= 0) {
			nbThreads = Runtime.getRuntime().availableProcessors();
		}
		this.poolSize = nbThreads > 1 ? nbThreads : 0;

		// For 4 threads the shared queue holds 14 tasks.
		this.queueSize = getDefaultQueueSize(nbThreads);

		taskQueue = new ConcurrentLinkedBlockingQueue<Task>(queueSize, false);
		executeByEachQueue = new ArrayList<Queue<Task>>(poolSize);
		for (int i = 0; i < poolSize; i++) {
			Queue<Task> emptyQueue = new ConcurrentLinkedQueue<Task>();
			executeByEachQueue.add(emptyQueue);
		}

		poolThreads = new Thread[poolSize];
		for (int i = 0; i < poolThreads.length; i++) {
			Thread t = new PoolThread(i, this);
			poolThreads[i] = t;
			t.setName(name + " Thread " + i);
			t.start();
		}
	}

	public static int getDefaultQueueSize(int nbThreads) {
		return nbThreads + 10;
	}

	public void addTaskFactory(Task task) {
		if (!isMultiCore()) {
			throw new IllegalStateException("Task factories are not supported when only one CPU core is used");
		}
		synchronized (this) {
			if (taskFactories == null) {
				taskFactories = new CopyOnWriteArrayList<TaskFactory>();
			}
			taskFactories.add(new TaskFactory(task));
		}
		// Runs on the caller too, so the new factory may already have run before this returns.
		processFactories();
	}

	public synchronized boolean removeTaskFactory(Task task) {
		if (taskFactories == null) {
			return false;
		}
		// TaskFactory equality goes by the wrapped task, so this fresh wrapper matches the
		// registered one.
		TaskFactory tf = new TaskFactory(task);
		boolean result = taskFactories.remove(tf);
		if (taskFactories.isEmpty()) {
			taskFactories = null;
		}
		return result;
	}

	public synchronized void removeSelfTaskFactory() {
		if (taskFactories == null) {
			return;
		}
		TaskFactory tf = curFactory.get();
		if (tf == null) {
			throw new IllegalStateException("Not running a task factory");
		}
		taskFactories.remove(tf);
		if (taskFactories.isEmpty()) {
			taskFactories = null;
		}
	}

	static class TaskFactory {

		public final Task task;
		public final AtomicBoolean used = new AtomicBoolean(false);

		public TaskFactory(Task task) {
			this.task = task;
		}

		@Override
		public int hashCode() {
			return task.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			TaskFactory other = (TaskFactory) obj;
			return task.equals(other.task);
		}

	}

	class PoolThread extends Thread {

		final int index;
		final ThreadPool pool;

		public PoolThread(int index, ThreadPool pool) {
			this.index = index;
			this.pool = pool;
		}

		@Override
		public void run() {
			// active is volatile so the flag cleared by dispose is seen here; a task already
			// running is finished first.
			while (active) {
				processTask(index, true);
			}
		}
	}

	private void processTask(int index, boolean wait) {
		processFactories();

		Task task = pollTask(index);
		if (task == null) {
			if (!wait) {
				return;
			}

			// Polls again under the lock because execute notifies under the same lock, so a task
			// queued between the first poll and the wait is found rather than missed.
			synchronized (queueLock) {
				task = pollTask(index);
				while (task == null) {
					try {
						queueLock.wait();
					} catch (InterruptedException ex) {
						// dispose interrupts after clearing active, which ends the wait and the
						// thread; other interrupts are only reported and the wait resumes.
						if (!active) {
							return;
						}
						Debug.warn(ex);
					}
					task = pollTask(index);
				}
			}
		}

		try {
			task.run();
		} finally {
			// In finally so setTerminated runs even if run throws; the exception still propagates.
			task.setTerminated();
		}
	}

	private Task pollTask(int index) {
		Task result = pollExecuteByEach(index);
		if (result != null) {
			return result;
		}

		return taskQueue.poll();
	}

	/**
	 * Runs the registered task factories while the incoming queue has room,
	 * each factory being run by at most one thread at a time.
	 */
	private void processFactories() {
		// Read once into a local because removal may set the field to null at any time.
		List<TaskFactory> factories = taskFactories;
		if (factories == null) {
			return;
		}
		int taskQueueSize = taskQueue.size();
		// The factory count is kept as headroom: with capacity 14 and 2 factories, passes continue
		// while fewer than 12 tasks wait, or while the queue is empty.
		while (factories != null && (taskQueueSize == 0 || taskQueueSize < queueSize - factories.size())) {

			for (TaskFactory factory : factories) {
				if (factory.used.compareAndSet(false, true)) {
					curFactory.set(factory);
					try {
						factory.task.run();
					} finally {
						// Runs even if the factory throws, so that other threads may run it again.
						curFactory.remove();
						boolean status = factory.used.compareAndSet(true, false);
						assert status == true;
					}
					// Counts each factory run as one queued task, so the pass stops once the
					// estimate reaches capacity; the real size is re-read below.
					taskQueueSize++;
					if (taskQueueSize >= queueSize) {
						break;
					}
				}
			}
			taskQueueSize = taskQueue.size();
			factories = taskFactories;
		}
	}

	private Task pollExecuteByEach(int index) {
		Queue<Task> eachTasks = executeByEachQueue.get(index);
		return eachTasks.poll();
	}

	private void execute(Task task) {
		Thread t = Thread.currentThread();
		// A worker of this pool must not block on a full queue, since the threads that would drain
		// it might all be blocked too; it runs queued tasks until offer succeeds.
		boolean nested = t instanceof PoolThread && ((PoolThread) t).pool == this;
		if (nested) {
			PoolThread pt = (PoolThread) t;
			while (!offerTask(task)) {
				processTask(pt.index, false);
			}
			return;
		}

		try {

			taskQueue.put(task);
			// One task needs only one idle worker, so notify rather than notifyAll.
			synchronized (queueLock) {
				queueLock.notify();
			}

		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}

	private boolean offerTask(Task task) {
		boolean result = taskQueue.offer(task);
		if (!result) {
			return false;
		}
		synchronized (queueLock) {
			queueLock.notify();
		}
		return true;
	}

	public void executeAndWait(Task ... tasks) {
		if (poolSize <= 1) {
			for (Task task: tasks) {
				task.run();
			}
			return;
		}

		// The latch needs tasks.length countdowns before waitFor returns.
		CountDownLatch latch = new CountDownLatch(tasks.length);
		for (Task task: tasks) {
			task.setLatch(latch);
			execute(task);
		}
		waitFor(latch);
	}

	public CountDownLatch submit(Task ... tasks) {
		if (poolSize <= 1) {
			for (Task task: tasks) {
				task.run();
			}
			// Null means the tasks already ran inline; waitFor accepts null and returns at once.
			return null;
		}

		CountDownLatch latch = new CountDownLatch(tasks.length);
		for (Task task: tasks) {
			task.setLatch(latch);
			execute(task);
		}
		return latch;
	}

	public void submitAsync(Task task) {
		if (poolSize <= 1) {
			task.run();
		} else {
			execute(task);
		}
	}

	public void submitFragment(Task task) {
		submitAsync(task);
	}

	public void waitFor(CountDownLatch latch) {
		if (latch == null) {
			return;
		}

		Thread t = Thread.currentThread();
		boolean nested = t instanceof PoolThread && ((PoolThread) t).pool == this;
		try {
			if (nested) {
				PoolThread pt = (PoolThread) t;
				// A zero timeout only checks the latch, letting this worker run other queued
				// tasks, including those it waits for, between checks.
				while (!latch.await(0, TimeUnit.NANOSECONDS)) {
					processTask(pt.index, false);
				}
			} else {
				latch.await();
			}
		} catch (InterruptedException ex) {
			Debug.warn(ex);
			// Kept for the caller, since the tasks may not have finished.
			Thread.currentThread().interrupt();
		}
	}

	public void waitForCurrentlyQueuedTasks() {

		final CountDownLatch latch = new CountDownLatch(1);
		Task end = new Task() {

			@Override
			public void run() {
				latch.countDown();
			}

		};

		submitAsync(end);

		try {
			latch.await();
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
		// Tasks taken before the end task may still run. Each thread runs the task below only
		// after the one it holds, so this also waits for them.
		executeByEachThread(new Runnable() {
			public void run() {
			}
		});
	}

	public int getPoolSize() {
		return Math.max(1, poolSize);
	}

	public boolean isMultiCore() {
		if (poolSize > 1) return true;
		return false;
	}

	public int getIncommingQueueCapacity() {
		return queueSize;
	}

	public int getQueueSize() {
		return taskQueue.size();
	}

	public boolean isFull() {
		if (taskQueue.size() >= queueSize) {
			return true;
		}
		return false;
	}

	public Set<Thread> getPoolThreads() {
		if (poolSize == 0) {
			// Inline mode: the caller's thread is the one that runs tasks.
			return Collections.singleton(Thread.currentThread());
		} else {
			return new HashSet<Thread>(Arrays.asList(poolThreads));
		}
	}

	public void executeByEachThread(final Runnable runnable) {
		if (poolSize <= 1) {
			runnable.run();
			return;
		}
		CountDownLatch finishLatch = new CountDownLatch(poolSize);
		// The same task object is queued once per thread and the latch counts poolSize, so the
		// wait ends only after every worker has run it.
		Task task = new Task() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		task.setLatch(finishLatch);
		for (int i = 0; i < poolSize; i++) {
			executeByEachQueue.get(i).add(task);
		}
		synchronized (queueLock) {
			// notifyAll because every idle worker now has work in its own queue.
			queueLock.notifyAll();
		}
		try {
			finishLatch.await();
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}

	public void executeByEachThread(Task[] tasks) {
		// Task i goes to thread i; in inline mode exactly one task is required.
		if (tasks.length != Math.max(1, poolSize)) {
			throw new IllegalArgumentException();
		}
		if (poolSize <= 1) {
			tasks[0].run();
			return;
		}
		CountDownLatch finishLatch = new CountDownLatch(poolSize);
		for (int i = 0; i < poolSize; i++) {
			tasks[i].setLatch(finishLatch);
			executeByEachQueue.get(i).add(tasks[i]);
		}
		synchronized (queueLock) {
			queueLock.notifyAll();
		}
		try {
			finishLatch.await();
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}

	public void dispose() {
		active = false;

		if (poolThreads != null) {
			for(Thread t : poolThreads) {
				// The interrupt breaks a worker out of queueLock.wait, and with active already
				// false it returns; each worker gets up to 3 seconds to end.
				t.interrupt();
				try {
					t.join(3000);
				} catch (InterruptedException ex) {
					Debug.warn(ex);
				}
				if (t.isAlive()) {
					Debug.warn("Failed to stop pool thread " + t.getName());
				}
			}
		}
		poolThreads = null;

		taskQueue = null;
		executeByEachQueue = null;
	}

}
