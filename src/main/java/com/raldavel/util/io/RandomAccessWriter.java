package com.raldavel.util.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A growable little-endian byte buffer written at a cursor, then copied out whole.
 */
public class RandomAccessWriter {
	private byte[] m_data;
	private int m_pos = 0;

	public RandomAccessWriter(int initialSize) {
		m_data = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int extra) {
		if (m_pos + extra > m_data.length) {
			m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_pos + extra));
		}
	}

	public void writeByte(int b) {
		ensure(1);
		m_data[m_pos++] = (byte) b;
	}

	public void writeShort(int s) {
		writeByte(s);
		writeByte(s >> 8);
	}

	public void writeFloat(float f) {
		ensure(4);
		ByteBuffer.wrap(m_data, m_pos, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f);
		m_pos += 4;
	}

	/**
	 * One byte a char.
	 */
	public void writeBytes(String s) {
		for (int n = 0; n < s.length(); n++) {
			writeByte(s.charAt(n));
		}
	}

	public void write(byte[] data, int offset, int len) {
		ensure(len);
		System.arraycopy(data, offset, m_data, m_pos, len);
		m_pos += len;
	}

	/**
	 * Writes count zero bytes.
	 */
	public void pad(int count) {
		for (int n = 0; n < count; n++) {
			writeByte(0);
		}
	}

	/**
	 * Pads with zeros up to the next multiple of blockSize.
	 */
	public void padToBlockSize(int blockSize) {
		pad((blockSize - m_pos % blockSize) % blockSize);
	}

	public int tell() {
		return m_pos;
	}

	public int size() {
		return m_pos;
	}

	/**
	 * Writes in place; the cursor does not move.
	 */
	public void writeByteAt(int pos, byte b) {
		m_data[pos] = b;
	}

	public void writeShortAt(int pos, int s) {
		m_data[pos] = (byte) s;
		m_data[pos + 1] = (byte) (s >> 8);
	}

	public void writeTo(RandomAccessIO out) throws java.io.IOException {
		out.write(m_data, 0, m_pos);
	}
}
