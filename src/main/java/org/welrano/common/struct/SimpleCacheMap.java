/*
 * Caches values through weak references; putItem and getItem unwrap them, returning null for a
 * missing key and for a collected value.
 */
package org.welrano.common.struct;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SimpleCacheMap<K, V> extends HashMap<K, WeakReference<V>> {
	public V putItem(final K key, final V value) {
		final WeakReference<V> previous = super.put(key, new WeakReference<>(value));
		return previous == null ? null : previous.get();
	}

	public V getItem(final K key) {
		final WeakReference<V> ref = super.get(key);
		return ref == null ? null : ref.get();
	}
}
