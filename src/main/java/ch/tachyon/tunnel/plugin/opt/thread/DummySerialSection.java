/*
 * Implements ISerialSection for a lone instance without any locking: entering always succeeds at
 * once, and each leave or sync call advances a counter that getClock() reports. Name and user data
 * are fixed at construction.
 */
package ch.tachyon.tunnel.plugin.opt.thread;

/** Dummy serial section that never blocks and only counts sync points */

public class DummySerialSection implements ISerialSection {

	private final String name;
	private final Object userData;
	private long clock;

	public DummySerialSection() {
		this(null, null);
	}
	
	public DummySerialSection(String name, Object userData) {
		this.name = name;
		this.userData = userData;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getUserData() {
		return userData;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <E> E getUserData(Class<E> expectedType) {
		// Null user data gives null for any expected type, while a value of the wrong type throws
		// ClassCastException here.
		if(userData == null)
			return null;
		else if(expectedType.isInstance(userData))
			return (E)userData;
		else
			throw new ClassCastException("Cannot cast " + userData.getClass() + " to " + expectedType);
	}

	@Override
	public void enterSerialSection() {}
	
	@Override
	public boolean tryEnterSerialSection(long timeOutNano) {
		return true;
	}

	@Override
	public void leaveSerialSection() {
		clock++;
	}

	@Override
	public void sync() {
		clock++;
	}

	@Override
	public long getClock() {
		return clock;
	}

	public void dispose() {
	}

}
