package com.raldavel.display;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class VCodeByteBuffer {

	static public final int MAX_BUFFER_SIZE = 65536;
	
	private ByteBuffer m_ByteBuffer;
	public VCodeByteBuffer(ByteBuffer b) {
		m_ByteBuffer = b;
	}
	public VCodeByteBuffer() {
		m_ByteBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
	}
		
	/**
	 * Opens the whole buffer for the read, then rewinds and sets the limit to the byte count, so
	 * later reads see only this datagram.
	 */
	public int readFrom(DatagramChannel receiveSocket) throws IOException {
		m_ByteBuffer.clear();
		int len = receiveSocket.read(m_ByteBuffer);
		
		position(0);
		m_ByteBuffer.limit(len);
		  
		return len;
	}

	public int position() {
		return m_ByteBuffer.position();
	}
	
	 
	public Buffer position(int pos) {
		return m_ByteBuffer.position(pos);
	}
	
	public Buffer limit(int limit) {
		return m_ByteBuffer.limit(limit);
	}
	
	public int getInt() {
		return m_ByteBuffer.getInt();
	}
	
	public byte get() {
		return m_ByteBuffer.get();
	}

	public int remaining() {
		return m_ByteBuffer.remaining();
	}
	public float getFloat() {
		// VCode floats are sent as int, need to be divided by 1e6.
		return (float)(m_ByteBuffer.getInt() / 1e6);
	}

	/**
	 * Negative values clamp to 0, e.g. -250000 gives 0 rather than -0.25.
	 */
	public float getPositiveFloat() {
		return (float)Math.max(0, m_ByteBuffer.getInt() / 1e6);
	}
	
	public short getShort() {
		return m_ByteBuffer.getShort();
	}
	
	/**
	 * One tick is 1/32768 m, or 10/32768 m on the large scale. For example, 16384 ticks give 0.5
	 * or 5.
	 */
	float ticksToMeasure(boolean bUse10Meter) {
		int ticks = getShort();
		float tickSize = 1f / 32768f;
		if (bUse10Meter) {
			// Large size, use bigger tick scale.
			tickSize = 10f / 32768f;
		}
		return ticks * tickSize;
	}
	
	/**
	 * The scale divides by Short.MAX_VALUE, so 32767 ticks is a full turn of 2π and 16384 ticks is
	 * about π.
	 */
	float ticksToRotation() {
		int ticks = getShort();
		return (float)(ticks * Math.PI * 2 / Short.MAX_VALUE);
	}
}
