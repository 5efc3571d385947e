package com.raldavel.gui.capture;

import com.raldavel.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.ArrayDeque;
import java.util.zip.CRC32;

class RTPacketBuffer
{
	private ByteBuffer m_bb = ByteBuffer.allocate(10240);

	RTPacketBuffer()
	{
		m_bb.order(ByteOrder.LITTLE_ENDIAN);
	}


	/**
	 * The whole buffer is opened for the read, then the limit is set to the datagram length so
	 * later reads stop at its end.
	 */
	int receive(DatagramChannel receiveSocket) throws IOException {
        m_bb.clear();
        int read = receiveSocket.read(m_bb);
        if (read > 0) {
            m_bb.position(0);
            m_bb.limit(read);
        } else return read;

		return read;
	}

	/** The same for a blocking socket; its timeout ends the wait with SocketTimeoutException. */
	int receive(DatagramSocket receiveSocket) throws IOException {
		DatagramPacket packet = new DatagramPacket(m_bb.array(), m_bb.capacity());
		receiveSocket.receive(packet);
		m_bb.clear().limit(packet.getLength());
		return packet.getLength();
	}

	int getInt()
	{
		return Math.round(m_bb.getFloat());
	}

	float getFloat()
	{
		return m_bb.getFloat();
	}

	float getPacketID()
	{
		// The packet ID is the third float, at byte offset 8.
		m_bb.position(8);
		return m_bb.getFloat();
	}

	boolean getBoolean()
	{
		return Math.round(m_bb.getFloat()) == 1;
	}

	/**
	 * Covers the whole datagram from byte 0, including the leading CRC word.
	 */
	float[] contentsFloat()
	{
		//TODO: This is expensive. Should be optimized
		float[] ret = getBuffer(m_bb.limit()/4);
		m_bb.position(0);
		for(int n = 0; n < ret.length; n++)
			ret[n] = m_bb.getFloat();
		return ret;
	}

	boolean hasValidCRC()
	{
		// The first 4 bytes hold the CRC. update(ByteBuffer) consumes the rest up to the limit, so
		// position is reset afterwards.
		m_bb.position(0);
		int packetCRC = m_bb.getInt();

		CRC32 crc32 = new CRC32();
		crc32.update(m_bb);

		int calcCRC = (int) (crc32.getValue() & 0xFFFFFFFFL);

		if(calcCRC != packetCRC)
		{
			// A difference of exactly 1 << 22 is accepted as a match
			if((packetCRC - calcCRC) != (1 << 22))
			{
				String warnMsg = String.format("CRC does not match: %08X != %08X, different bits = %08X\n",
											packetCRC, calcCRC, packetCRC ^ calcCRC);
				Log.get().warn(warnMsg);

			} else calcCRC = packetCRC;
		}

		m_bb.position(0);

		return calcCRC == packetCRC;
	}

	//Buffers, shoud only come from this class
	private final static ArrayDeque<float[]> m_Buffers = new ArrayDeque<>(100);
	private static float[] getBuffer(int size)
	{
		synchronized (m_Buffers)
		{
			// A buffer is reused only if the head has the requested size. Any mismatch drops the
			// whole pool.
			if(m_Buffers.isEmpty() || m_Buffers.getFirst().length != size)
			{
				m_Buffers.clear();
				return new float[size];
			}

			return m_Buffers.removeFirst();
		}
	}

	static void returnBuffer(float[] buff)
	{
		synchronized (m_Buffers)
		{
			// The pool holds at most MAX_BUFFER_COUNT arrays. Extras are left to the garbage
			// collector.
			if(m_Buffers.size() < MAX_BUFFER_COUNT)
				m_Buffers.addLast(buff);
		}

	}

	private final static int MAX_BUFFER_COUNT = 100;
}
