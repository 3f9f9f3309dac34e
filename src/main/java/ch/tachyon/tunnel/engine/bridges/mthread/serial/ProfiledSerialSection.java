/*
 * Implements a clock-ordered serial section directly and measures how threads spend their time
 * around it. A shared clock says whose turn it is. A thread enters only when its own thread-local
 * clock equals the shared one. Leaving increments the shared clock, wakes the thread parked for
 * the new value and advances the leaver's own clock. Time since each thread's last timestamp is
 * booked at every enter, leave and setActive into totals for idle, parallel, entering, blocked,
 * inside and leaving time, and clearClock prints averages and ratios from them. setClock must run
 * on a thread before it enters.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public class ProfiledSerialSection implements ISerialSectionExt {

	private final ThreadPool threadPool;
	private AtomicLong clock = new AtomicLong(0);
	/**
	 * Ring of parked threads indexed by clock modulo queueSize, so leave finds the thread waiting
	 * for the next clock without a search.
	 */
	private final AtomicReference<Thread>[] waiters;
	private final int queueSize;
	private final long mask;
	protected final ThreadLocal<Long> threadClocks = new ThreadLocal<Long>();
	protected final String name;
	protected final Object userData;
	private AtomicLong waitTime = new AtomicLong(0);
	private AtomicLong enterTime = new AtomicLong(0);
	private AtomicLong leaveTime = new AtomicLong(0);
	private AtomicLong blockedTime = new AtomicLong(0);
	private AtomicLong serialTime = new AtomicLong(0);
	private AtomicLong parallelTime = new AtomicLong(0);
	/**
	 * Per-thread time of the last booking; each interval is measured from it, and it is reset
	 * after booking.
	 */
	private ThreadLocal<Long> lastTime = new ThreadLocal<Long>() {
		protected Long initialValue() { return System.nanoTime(); };};
	/**
	 * Successful entries; clearClock divides the totals by it to get per-entry averages.
	 */
	private long counter = 0;
	/**
	 * Static totals that every section's clearClock adds to.
	 */
	public static long resyncTime;
	public static long scheduleTime;

	public ProfiledSerialSection(ThreadPool threadPool, String name, Object userData) {
		this.threadPool = threadPool;
		this.name = name;
		this.userData = userData;
		int poolSize = threadPool.getPoolSize();
		int qs = 1;
		// Rounds the pool size up to a power of two so that clock & mask equals clock modulo
		// queueSize; e.g. pool 6 gives 8 slots and mask 7, and clock 13 maps to slot 5.
		while(qs<poolSize)
			qs*=2;
		queueSize = qs;
		mask = qs-1;
		waiters = new AtomicReference[queueSize];
		for (int i = 0; i < waiters.length; i++)
			waiters[i] = new AtomicReference(null);
	}

	public String getName() { return name; }
	public Object getUserData() { return userData; }
	public <E> E getUserData(Class<E> expectedType) {
		if (userData == null)
			return null;
		if (expectedType.isInstance(userData)) {
			@SuppressWarnings("unchecked")
			E result = (E)userData;
			return result;
		}
		throw new ClassCastException("Cannopt cast "+userData.getClass()+" to "+expectedType);
	}

	public void setActive(boolean value) {
		long time = System.nanoTime();
		// Time before a task starts counts as idle; time from the last booking to the task's end
		// counts as parallel work.
		if (value) 
			waitTime.addAndGet(time - lastTime.get());
		else
			parallelTime.addAndGet(time - lastTime.get());
		lastTime.set(time);
	}
	
	public void enterSerialSection() {
		enterSerialSectionImpl(null);
	}
	
	private boolean enterSerialSectionImpl(Long timeOutNano) {
		long time1 = System.nanoTime();
		parallelTime.addAndGet(time1 - lastTime.get());
		
		long threadClock = threadClocks.get();
		int index = (int)(threadClock & mask);
		// The thread is published before the clock is checked, so a leave that increments the
		// clock after this point finds and unparks it; an unpark that arrives before park leaves a
		// permit, so park returns at once.
		waiters[index].set(Thread.currentThread());
		Long deadline = timeOutNano == null? null : System.nanoTime()+timeOutNano; 
		for (;;) {
			if (threadClock == clock.get()) {
				counter++;
				waiters[index].set(null);
				
				long time2 = System.nanoTime();
				enterTime.addAndGet(time2 - time1);
				lastTime.set(time2);
				return true;
			}
			long timeW = System.nanoTime();
			enterTime.addAndGet(timeW - time1);
			// park may return early, so each wake rechecks the clock; the timed form parks up to
			// the full timeout each round and gives up only once the deadline has passed.
			if (timeOutNano == null)
				LockSupport.park();
			else
				LockSupport.parkNanos(timeOutNano);
			time1 = System.nanoTime();
			blockedTime.addAndGet(time1 - timeW);
			if (deadline != null && time1 >= deadline)
				return false;
		}
		
	}
	public boolean tryEnterSerialSection(long timeOutNano) {
		return enterSerialSectionImpl(timeOutNano); 
	}
	
	public void leaveSerialSection() {
		long time1 = System.nanoTime();
		serialTime.addAndGet(time1 - lastTime.get());
		
		long nextClock = clock.incrementAndGet();
		int index = (int)(nextClock & mask);
		// Wakes only the thread registered for the new clock; a thread that registers later sees
		// the new value on its own check.
		Thread next = waiters[index].get();
		if (next != null)
			LockSupport.unpark(next);
		
		threadClocks.set(threadClocks.get()+1);
		
		long time2 = System.nanoTime();
		leaveTime.addAndGet(time2 - time1);
		lastTime.set(time2);
	}

	public void sync() {
		enterSerialSection();
		leaveSerialSection();
	}

	public long getClock() {
		return threadClocks.get();
	}

	public void setClock(long clock) {
		threadClocks.set(clock);
	}

	public synchronized void clearClock() {
		threadClocks.remove();
		if (counter!=0) {
			// Totals summed over all threads are divided by how many can run at once, the smaller
			// of cores and pool size, to approximate per-thread time.
			int nbThreads = Math.min(Runtime.getRuntime().availableProcessors(), threadPool.getPoolSize());
			parallelTime.set(parallelTime.get() / nbThreads);
			enterTime.set(enterTime.get() / nbThreads);
			leaveTime.set(leaveTime.get() / nbThreads);
			blockedTime.set(blockedTime.get() / nbThreads);
			serialTime.set(serialTime.get() / nbThreads);
			waitTime.set(waitTime.get() / nbThreads);
			
			System.out.println("SerialSection \""+name+"\" statistics:");
			DecimalFormat formatter = new DecimalFormat("#,##0");
			DecimalFormat ratioFtr = new DecimalFormat("#,##0.00");
			long totalTime = parallelTime.get()+blockedTime.get()+serialTime.get()+enterTime.get()+leaveTime.get();
			long runningTime = parallelTime.get()+serialTime.get()+enterTime.get()+leaveTime.get();
			System.out.println(MessageFormat.format(" Inactive time:  {0}ns ({1}%)", formatter.format(waitTime.get() / counter),
					ratioFtr.format(100.0*waitTime.get()/(waitTime.get()+totalTime))));
			System.out.println(MessageFormat.format(" Active time:    {0}ns ({1}%)", formatter.format(totalTime/counter),
					ratioFtr.format(100.0*totalTime/(waitTime.get()+totalTime))));
			System.out.println(MessageFormat.format("   Blocked time: {0}ns ({1}%)", formatter.format(blockedTime.get()/counter),
					ratioFtr.format(100.0*blockedTime.get()/totalTime)));
			System.out.println(MessageFormat.format("   Outside time: {0}ns ({1}%)", formatter.format((parallelTime.get()+enterTime.get())/counter),
					ratioFtr.format(100.0*(parallelTime.get()+enterTime.get())/totalTime)));
			System.out.println(MessageFormat.format("     Enter time: {0}ns ({1}%)", formatter.format(enterTime.get()/counter),
					ratioFtr.format(100.0*enterTime.get()/(parallelTime.get()+enterTime.get()))));
			System.out.println(MessageFormat.format("   Inside time:  {0}ns ({1}%)", formatter.format((serialTime.get()+leaveTime.get())/counter),
					ratioFtr.format(100.0*(serialTime.get()+leaveTime.get())/totalTime)));
			System.out.println(MessageFormat.format("     Leave time: {0}ns ({1}%)", formatter.format(leaveTime.get()/counter),
					ratioFtr.format(100.0*leaveTime.get()/(serialTime.get()+leaveTime.get()))));
			// Running time divided by time spent in or around the section, e.g. 1000 ns running
			// with 250 ns serial, entering and leaving gives 4.00; the actual ratio below compares
			// running time across all threads with the active time measured.
			System.out.println(MessageFormat.format(" Optimal ratio: {0}", ratioFtr.format(1.0*runningTime/(serialTime.get()+enterTime.get()+leaveTime.get()))));
			System.out.println(MessageFormat.format(" Actual ratio:  {0}", ratioFtr.format(1.0*runningTime*nbThreads/totalTime)));
			resyncTime += blockedTime.get() * nbThreads;
			scheduleTime += (enterTime.get()+leaveTime.get()) * nbThreads;
			counter = 0;
		}
	}
	public void dispose() { }
}
