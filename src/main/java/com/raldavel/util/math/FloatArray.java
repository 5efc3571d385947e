package com.raldavel.util.math;

import com.raldavel.util.collections.BKINArrayList;

/**
 * This is an implimentation of float array. It's like ArrayList but it stores it's data in
 * a double array. ArrayList cannot hold primitive types, so storing thousands or one million
 * doubles in an array list you are actually storing thousands of Double objects. This is terrible
 * not only for performance, but for a memory footprint (not to mention my inability to detect NaNs).
 *
 * Instead, we can do the same for a double[]. However, when we run out of space in that array, we need to copy
 * the contents of it into another and allocate a new array double[next_size], which is also terrible.
 *
 * So this FloatArray builds chunks of double[] data, usually with ChunkSize==265, which is small enough
 * that you aren't wasting much memory, but big enough that in order to store NSamples we manage ~NSamples/265
 * chunks. There is still a penalty for memory out of unused slots, but its never more the ChunkSize of them.
 *
 * This class is used to store data whose final length we don't know, but we do know it will be >k.
 */
public class FloatArray {

	//==============================
	// Members
	//==============================
	private int                      m_nChunkSize;
	/**
	 * There is always at least one chunk, each m_nChunkSize long. Every chunk but the last is
	 * full, and the last is the one being filled.
	 */
	private BKINArrayList<double[]>  m_alChunks;
	private int                      m_nCurrentBlockPos;   // the position in the latest chunk that's currently being populated

	//==============================
	// Constructor/Factories
	//==============================
	public FloatArray() { this(265); }
	/**
	 * ChunkSize is the capacity of every chunk, including the first.
	 */
	public FloatArray(int ChunkSize)
	{
		m_alChunks = new BKINArrayList<>();
		m_nCurrentBlockPos = 0;
		m_nChunkSize = ChunkSize;
		m_alChunks.add(new double[m_nChunkSize]);  // the size of the first is the same as all others
	}

	//==============================
	// Instance Methods
	//==============================
	/**
	 * Add a value to this float array
	 *
	 * @param v The value to add
	 */
	public void add(double v)
	{
		// add until we run out of space in the current block, at which point we must allocate a new chunk
		m_alChunks.get(-1)[m_nCurrentBlockPos++] = v;
		// A new chunk is allocated as soon as the current one fills, even if nothing more is
		// added. The last chunk therefore always has a free slot, and size() can count every
		// earlier chunk as full. With chunk size 265, after 265 adds there are two chunks, the
		// position is 0 and size() is 265.
		if(m_nCurrentBlockPos == m_nChunkSize)
		{
			m_nCurrentBlockPos = 0;
			m_alChunks.add(new double[m_nChunkSize]);
		}
	}

	/**
	 * Get the double value at index idx in this array.
	 *
	 * @param idx The index to retrieve
	 * @return The value at idx
	 */
	public double get(int idx)
	{
		int chunk = 0;
		// This walks chunk by chunk, so the cost grows with the number of chunks. With chunk size
		// 265, idx 600 lands in chunk 2 at offset 70.
		while(idx >= m_alChunks.get(chunk).length)
			idx -= m_alChunks.get(chunk++).length;

		return m_alChunks.get(chunk)[idx];
	}

	/**
	 * Return a double array representation of this Float Array
	 *
	 * @return The values in this Float Array
	 */
	public double[] toArray()
	{
		double[] ret = new double[size()];
		int copyPos = 0;
		for(int n=0; n<m_alChunks.size()-1; n++)
		{
			// Every chunk before the last is full, so whole chunks are copied.
			System.arraycopy(m_alChunks.get(n), 0, ret, copyPos, m_nChunkSize);
			copyPos += m_nChunkSize;
		}
		//Last chunk is a special case and only the first m_nCurrentBlockPos positions should be used.
		System.arraycopy(m_alChunks.get(-1), 0, ret, copyPos, m_nCurrentBlockPos);

		return ret;
	}

	/**
	 * Return the list's size (the current number of elements contained within it.
	 *
	 * @return The size of the array
	 */
	public int size() { return (m_alChunks.size() - 1) * m_nChunkSize + m_nCurrentBlockPos; }
}
