package com.raldavel.util.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Extension of ArrayList that allows negative indices to reference from the end of the list
 * 
 * @param <E>
 */
public class BKINArrayList<E> extends ArrayList<E> {
	
	public BKINArrayList(Collection<E> lst) {
		super(lst);			
	}
	
	public BKINArrayList() {
		super();
	}

	/**
	 * A negative index counts from the end: -1 is the last element and -size() is the first.
	 * Anything below -size() still throws.
	 */
	public E get(int index) {
		if (index < 0)
			return super.get(size() + index);
		else
			return super.get(index);
	}

	/**
	 * Follows the same negative-index rule as get.
	 */
	public E remove(int index) {
		if (index < 0)
			return super.remove(size() + index);
		else
			return super.remove(index);
	}
}
