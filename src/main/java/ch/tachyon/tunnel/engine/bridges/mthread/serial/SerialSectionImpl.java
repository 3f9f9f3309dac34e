/*
 * Adapts SerialSection to ISerialSectionExt by keeping each thread's clock in a thread-local and
 * passing it to every enter, tryEnter and sync. Leaving or syncing advances that clock by one, so
 * successive uses by one task wait for successive turns. setClock must run on a thread before the
 * other methods, which read the thread-local without a null check.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.LongReference;
import ch.tachyon.tunnel.engine.utils.concurrent.SerialSection;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

public class SerialSectionImpl extends SerialSection implements
		ISerialSectionExt {

	/**
	 * A mutable holder, so advancing the clock updates it in place instead of setting the
	 * thread-local again.
	 */
	private final ThreadLocal<LongReference> clock = new ThreadLocal<LongReference>();
	private final String name;
	private final Object userData;
	
	public SerialSectionImpl(ThreadPool threadPool, String name,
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
		super.enterSerialSection(clock.get().get());
	}

	public boolean tryEnterSerialSection(long timeOutNano) {
		return super.enterSerialSection(clock.get().get(), timeOutNano); 
	}

	public void leaveSerialSection() {
		super.leaveSerialSection();
		LongReference lr = clock.get();
		lr.set(lr.get()+1);
	}

	public void sync() {
		super.sync(clock.get().get());
		LongReference lr = clock.get();
		lr.set(lr.get()+1);
	}
	
	public long getClock() {
		return clock.get().get();
	}

	public void setClock(long clock) {
		LongReference lr = this.clock.get();
		// The first call on this thread creates the holder; later calls reuse it.
		if (lr == null) {
			lr = new LongReference();
			this.clock.set(lr);
		}
		lr.set(clock);
	}

	/**
	 * Keeps no per-thread active state.
	 */
	public void setActive(boolean value) { }

	public void clearClock() {
		clock.remove();
	}
}
