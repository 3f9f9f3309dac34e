package org.welrano.common.utils;

public class GlobalSettings {
	public static final boolean PREVENT_GC = false;
	/**
	 * Checked per thread. The fork creates its pool when it is built or first read on a thread
	 * where this is set.
	 */
	public static final ThreadLocalFlag preventGc = new ThreadLocalFlag(false);

	public static final boolean LOG_ALLOCATIONS = false;
}
