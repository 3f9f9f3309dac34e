package org.welrano.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Free lists of float arrays, one list per array length, so that arrays are reused instead of
 * collected.
 */
public class BufferPool {
	private final Map<Integer, List<float[]>> freeLists = new HashMap<>();

	public List<float[]> getFreeList(final int length) {
		return freeLists.computeIfAbsent(length, l -> new ArrayList<>());
	}

	/**
	 * Takes an array from the free list, or makes a new one of the given length when it is empty.
	 */
	public static float[] removeOrCreate(final List<float[]> freeList, final int length) {
		if (freeList.isEmpty()) {
			return new float[length];
		}
		return freeList.remove(freeList.size() - 1);
	}
}
