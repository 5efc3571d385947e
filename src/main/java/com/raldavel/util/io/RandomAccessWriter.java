package com.raldavel.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A memory buffer with little-endian typed writes at the cursor, then copied out whole.
 */
public class RandomAccessWriter extends RandomAccessIOMemory {
	public RandomAccessWriter(int initialSize) {
		super(initialSize);
	}

	public void writeByte(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void writeShort(int s) {
		write(new byte[] { (byte) s, (byte) (s >> 8) }, 0, 2);
	}

	public void writeFloat(float f) {
		write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array(), 0, 4);
	}

	/**
	 * One byte a char.
	 */
	public void writeBytes(String s) {
		for (int n = 0; n < s.length(); n++) {
			writeByte(s.charAt(n));
		}
	}

	/**
	 * Writes count zero bytes.
	 */
	public void pad(int count) {
		write(new byte[count], 0, count);
	}

	/**
	 * Pads with zeros up to the next multiple of blockSize.
	 */
	public void padToBlockSize(int blockSize) throws IOException {
		pad((blockSize - tell() % blockSize) % blockSize);
	}

	public int tell() throws IOException {
		return (int) getFilePointer();
	}

	public int size() throws IOException {
		return (int) getSize();
	}

	/**
	 * Writes in place; the cursor does not move.
	 */
	public void writeByteAt(int pos, byte b) {
		getByteBuffer()[pos] = b;
	}

	public void writeShortAt(int pos, int s) {
		writeByteAt(pos, (byte) s);
		writeByteAt(pos + 1, (byte) (s >> 8));
	}

	public void writeTo(RandomAccessIO out) throws IOException {
		out.write(getByteBuffer(), 0, size());
	}
}
