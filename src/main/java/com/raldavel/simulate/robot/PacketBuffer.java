package com.raldavel.simulate.robot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.ArrayDeque;

/**
 * Holds the latest datagram in one reusable 128 KiB little-endian buffer; every value in it is a
 * 4-byte float.
 */
class PacketBuffer {
	
	private ByteBuffer m_bb = ByteBuffer.allocate(128 * 1024);
	
	PacketBuffer() {
		m_bb.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	int receive(DatagramChannel receiveSocket) throws IOException {
		// Each read opens the whole buffer and overwrites from 0. When nothing is read, the limit
		// stays open.
		m_bb.clear();
		int read = receiveSocket.read(m_bb);
		if(read > 0) {
			m_bb.position(0); m_bb.limit(read);
		}
		return read;
	}

	int getInt() {
		float f = m_bb.getFloat();
		return Math.round(f);
	}
	
	float getFloat() {
		return m_bb.getFloat();
	}
	
	boolean getBoolean() {
		// True only for values that round to 1, so 2 gives false.
		return Math.round(m_bb.getFloat()) == 1;
	}
	
	/**
	 * Translate the inner byte buffer contents into a float array
	 */
	float[] contentsFloat() {
		// Trailing bytes short of a float are dropped: a limit of 10 bytes gives 2 floats.
		float[] ret = getBuffer(m_bb.limit() / 4);
		m_bb.position(0);
		for(int n = 0; n < ret.length; n++)
			ret[n] = m_bb.getFloat();
		return ret;
	}
	
	ByteBuffer getData() {
		m_bb.position(0);
		// Copied so the echoed bytes survive the next receive().
		byte[] data = new byte[m_bb.limit()];
		m_bb.get(data);
		m_bb.position(0);
		return ByteBuffer.wrap(data);
	}
	
	private static final int MAX_BUFFER_COUNT = 100;
	private static final ArrayDeque<float[]> m_Buffers = new ArrayDeque<>(MAX_BUFFER_COUNT); 
	
	private static float[] getBuffer(int size) {
		synchronized(m_Buffers) {
			// Get an input buffer matching the needed size
			if(!m_Buffers.isEmpty() && m_Buffers.getFirst().length == size)
				return m_Buffers.removeFirst();
			// Only the head is checked, so a change of packet size empties the whole pool.
			m_Buffers.clear();
			return new float[size];
		}
	}
	
	static void returnBuffer(float[] buff) {
		synchronized(m_Buffers) {
			// Add to queue - but no more than 100 buffers.  The exact number is not critical
			if(m_Buffers.size() < MAX_BUFFER_COUNT)
				m_Buffers.addLast(buff);			
		}
	}
}
