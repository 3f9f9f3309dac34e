package org.welrano.common.utils;

/**
 * A boolean with a value of its own on each thread, starting at the initial value.
 */
public class ThreadLocalFlag {
	private final ThreadLocal<Boolean> value;

	public ThreadLocalFlag(final boolean initialValue) {
		this.value = ThreadLocal.withInitial(() -> initialValue);
	}

	public boolean get() {
		return value.get();
	}

	public void set(final boolean value) {
		this.value.set(value);
	}
}
