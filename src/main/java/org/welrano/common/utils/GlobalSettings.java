package org.welrano.common.utils;

public class GlobalSettings {
	public static final boolean PREVENT_GC = false;
	/**
	 * Checked per thread. The fork creates its pool only if this is set on the constructing
	 * thread.
	 */
	public static final ThreadLocalFlag preventGc = new ThreadLocalFlag(false);

	public static final boolean LOG_ALLOCATIONS = false;
}
