package com.raldavel.util.collections;

/**
 * HashList uses labels as map keys, so two items with the same label replace each other there.
 */
public interface Hashable {
	
	/**
	 * Returns text that acts as the unique hash of this object in the hash map
	 * @return text label
	 */
	public String getLabel();
}
