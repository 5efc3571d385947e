/*
 * Each key is folded to lower case with Locale.ROOT and used as the key of a LinkedHashMap whose
 * values are the entries holding the key as put. Every lookup folds its argument the same way.
 * entrySet walks those stored entries.
 */
package com.raldavel.util.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A map from String keys that ignores their case on lookup. Keys keep the case they were put
 * with, and iteration follows insertion order.
 */
public class CaseInsensitiveMap<V> extends AbstractMap<String, V> {
	private final LinkedHashMap<String, Map.Entry<String, V>> m_map = new LinkedHashMap<>();

	private static String fold(Object key) {
		return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public V put(String key, V value) {
		// Putting "Name" after "NAME" replaces the stored entry, so "Name" is reported from then
		// on. The LinkedHashMap keeps the slot's first insertion position.
		Map.Entry<String, V> old = m_map.put(fold(key), new SimpleEntry<>(key, value));
		return old == null ? null : old.getValue();
	}

	@Override
	public V get(Object key) {
		Map.Entry<String, V> entry = m_map.get(fold(key));
		return entry == null ? null : entry.getValue();
	}

	@Override
	public V remove(Object key) {
		Map.Entry<String, V> old = m_map.remove(fold(key));
		return old == null ? null : old.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return m_map.containsKey(fold(key));
	}

	@Override
	public int size() {
		return m_map.size();
	}

	@Override
	public void clear() {
		m_map.clear();
	}

	@Override
	public Set<Map.Entry<String, V>> entrySet() {
		// The iterator is the values iterator of m_map, so its remove deletes from the map.
		// setValue on a SimpleEntry changes the stored value.
		return new AbstractSet<Map.Entry<String, V>>() {
			@Override
			public Iterator<Map.Entry<String, V>> iterator() {
				return m_map.values().iterator();
			}

			@Override
			public int size() {
				return m_map.size();
			}
		};
	}
}
