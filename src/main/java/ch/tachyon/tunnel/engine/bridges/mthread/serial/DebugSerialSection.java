/*
 * Wraps a clock-ordered serial section with assertion checks for misuse by tasks. Each thread's
 * clock, active flag, per-clock use and pending clock advances live in thread-locals, while
 * entered tracks whether any thread is inside. A task is expected to call setActive(true) and
 * setClock before entering. Leaving advances the thread's clock by one, and clearClock resets the
 * thread's state. With assertions disabled the bookkeeping still runs, but the class only
 * delegates to SerialSection with the thread's clock.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.concurrent.SerialSection;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;

public class DebugSerialSection extends SerialSection implements
		ISerialSectionExt {

	private final ThreadLocal<Long> clock = new ThreadLocal<Long>();
	private final String name;
	private final Object userData;
	private final ThreadLocal<Boolean> active = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() { return false; };};
	private final ThreadLocal<Boolean> used = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() { return false; };};
	/**
	 * Number of setClock calls since this thread last entered; exactly one is expected at each
	 * entry.
	 */
	private final ThreadLocal<Integer> ticks = new ThreadLocal<Integer>() {
		protected Integer initialValue() { return 0; };};
	private final AtomicBoolean entered = new AtomicBoolean(false);
	/**
	 * Static, so shared by all instances: the last section this thread left during the current
	 * task.
	 */
	private static final ThreadLocal<DebugSerialSection> previousSection = new ThreadLocal<DebugSerialSection>();
	/**
	 * Predecessor seen on the first successful entry; later entries by any thread must report the
	 * same predecessor or none.
	 */
	private DebugSerialSection commonPreviousSection = null;
	
	public DebugSerialSection(ThreadPool threadPool, String name,
			Object userData) {
		super(threadPool);
		this.name = name;
		this.userData = userData;
	}

	public String getName() {
		return name;
	}

	public Object getUserData() {
		return userData;
	}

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

	public void enterSerialSection() {
		enterSerialSectionImpl(null);
	}
	
	private boolean enterSerialSectionImpl(Long timeOutNano) {
		assert(!used.get()): "enterSerialSection() invoked twice by the same Thread without leaveSerialSection()";
		used.set(true);
		int nTicks = ticks.get();
		// For example, setClock(8), setClock(9) and setClock(10) with no entry between them give
		// ticks 3, and the message names clock 8, the first one missed; ticks 0 means a second
		// entry without a new setClock.
		if (nTicks == 0) 
			assert(false): "The section was used more than once during clock "+clock.get();
		else if (nTicks > 1)
			assert(false): "The section was missed during clock "+(clock.get()-(nTicks-1));
		ticks.set(0);
		assert(this.active.get()): "enterSerialSection() invoked while serial section is inactive.\n"
			+"The probable cause is that the calling code is not a Task submitted to the ThreadPool.";

		boolean result = true;
		if (timeOutNano == null)
			super.enterSerialSection(clock.get());
		else
			result = super.enterSerialSection(clock.get(), timeOutNano);
		
		if (result) {
			// entered is shared by all threads, so this catches two threads inside at once as well
			// as an entry without a matching leave.
			boolean success = entered.compareAndSet(false, true);
			assert(success): "enterSerialSection() invoked twice without a matching leaveSerialSection()";
			DebugSerialSection myPrevious = previousSection.get();
			if (commonPreviousSection == null)
				commonPreviousSection = myPrevious;
			else {
				assert(myPrevious == null || myPrevious == commonPreviousSection): 
					"The SerialSections are not entered by all threads in the same order.\n"
					+"Current thread entered "+((myPrevious==null) ? "nothing": myPrevious.name)+" followed by "+name+"\n"
					+"whereas a previous thread entered "+commonPreviousSection.name+" followed by "+name;
			}
		} else {
			// Timed out: the thread did not enter, so it may try again in this clock.
			used.set(false);
			ticks.set(nTicks);
		}
		return result;
	}
	

	public boolean tryEnterSerialSection(long timeOutNano) {
		return enterSerialSectionImpl(timeOutNano); 
	}
	public void leaveSerialSection() {
		// Recorded first so that the next section this thread enters can check the entry order.
		previousSection.set(this);
		assert(this.active.get()): "leaveSerialSection() invoked while serial section is inactive " +
			"The probable cause is that the calling code is not a Task submitted to the ThreadPool.";
		boolean success = entered.compareAndSet(true, false);
		assert(success): "leaveSerialSection() invoked without a prior call to enterSerialSection()";
		super.leaveSerialSection();
		assert(used.get()): "leaveSerialSection() invoked twice by the same Thread during the same clock "+clock.get();
		used.set(false);
		// Leaving advances this thread's clock, so a second entry in the same task waits for the
		// next turn and fails the ticks check.
		clock.set(clock.get()+1);
	}

	public void sync() {
		enterSerialSection();
		leaveSerialSection();
	}

	
	public long getClock() {
		return clock.get();
	}

	public void setClock(long clock) {
		this.clock.set(clock);
		ticks.set(ticks.get()+1);
	}

	public void setActive(boolean value) {
		boolean previous = active.get();
		// Calls must alternate, true when a task begins and false when it ends.
		assert(previous != value): "setActive("+value+") was invoked but active status was already "+value;
		active.set(value);
		// A task begins: the entry order is checked within one task, not against the previous one.
		if (value)
			previousSection.remove();
	}

	/**
	 * Also forgets the shared entry order, so a later run can establish a new one.
	 */
	public void clearClock() {
		clock.remove();
		previousSection.remove();
		active.remove();
		used.remove();
		ticks.remove();
		commonPreviousSection = null;
	}
}
