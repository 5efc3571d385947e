package com.raldavel.util.collections;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class that mimics an ArrayList but is indexed by a hash map. Basically if you want to store objects in an arraylist and
 * have them be hashable
 * 
 * @param <T> class extending Hashable interface
 */
public class HashList<T extends Hashable> implements Iterable {

	/**
	 * The list keeps insertion order and the map gives lookup by label. Every mutator updates
	 * both.
	 */
	private BKINArrayList<T> m_alList = new BKINArrayList<T>();
	private CaseInsensitiveMap<T> m_hmMap = new CaseInsensitiveMap<T>();
	
	public HashList() {}
	
	/**
	 * Removing first moves an already-present equal item to the end instead of adding a duplicate.
	 * An existing map entry with the same label is overwritten.
	 */
	public void add(T item) {
		m_alList.remove(item);
		m_alList.add(item);
		m_hmMap.put(item.getLabel(), item);
	}
	
	public void remove(T item) {
		m_alList.remove(item);
		m_hmMap.remove(item.getLabel());
	}
	
	public void remove(int idx) {
		T item = m_alList.remove(idx); // Note BKINArrayList accepts negative numbers to remove in negative pattern
		m_hmMap.remove(item.getLabel());
	}
	
	public void remove(String key) {
		T item = m_hmMap.remove(key);
		m_alList.remove(item);
	}
	
	/**
	 * Does nothing when replace is not in the list.
	 */
	public void replace(T replace, T newItem) {
		int idx = m_alList.indexOf(replace);
		if (idx >= 0) {
			m_hmMap.remove(m_alList.get(idx).getLabel());
			m_alList.set(idx, newItem);
			m_hmMap.put(newItem.getLabel(), newItem);
		}
	}
	
	public T get(int idx) {
		return m_alList.get(idx);
	}
	
	public T get(String key) {
		return m_hmMap.get(key);
	}
	
	public boolean containsKey(String key) {
		return m_hmMap.containsKey(key);
	}
	
	public int size() {
		return m_alList.size();
	}
	
	public Iterator<T> iterator() {
		return m_alList.iterator();
	}

	public Set<String> keySet() {
		return m_hmMap.keySet();
	}
	
	public void clear() {
		m_alList.clear();
		m_hmMap.clear();
	}
	
	/**
	 * Returns the backing list itself, so changes made through it do not reach the map.
	 */
	public List<T> getList() {
		return m_alList;
	}
	
	public T[] toArray(T[] arr) {
		return m_alList.toArray(arr);
	}
}
