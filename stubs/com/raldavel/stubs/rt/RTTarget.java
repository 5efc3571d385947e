/*
 * Stand-in for the robot's real-time target machine, a host that this project does not hold. It
 * plays that machine's part for the capture receivers (gui/capture: CaptureLoop, CaptureThread,
 * TestUDPServer) and no more, written from their parsers: it sends their datagrams to this
 * computer's port 50000 and reads the acknowledgements that come back on port 50001. It binds the
 * target's address (setting RT_Target_Address), so on one machine it runs as a second host on a
 * second loopback address such as 127.0.0.2; it sends to RT_Host_Address.
 *
 *   java com.raldavel.stubs.rt.RTTarget loop|frames|echo [count]
 *
 * loop: packets for CaptureLoop, frames: frame lists for CaptureThread, echo: ids for TestUDPServer.
 */
package com.raldavel.stubs.rt;

import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class RTTarget implements AutoCloseable
{
	public static final int DATA_PORT = 50000, ACK_PORT = 50001;
	/** CaptureLoop's kinematic block: robot 1 and 2, gaze, force plate 1 and 2, status. */
	public static final int ROBOT = 20, GAZE = 13, PLATE = 7, KIN_LEN = 2 * ROBOT + GAZE + 2 * PLATE + 1;

	private final DatagramSocket m_send, m_ack;
	private final InetSocketAddress m_receiver;

	/** fromDataPort: send from the target's port 50000, the peer that CaptureLoop connects to. */
	public RTTarget(boolean fromDataPort) throws IOException
	{
		InetAddress target = InetAddress.getByName(Settings.get(SettingName.RT_Target_Address));
		m_receiver = new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Host_Address)), DATA_PORT);
		m_send = open(new InetSocketAddress(target, fromDataPort ? DATA_PORT : 0));
		m_ack = open(new InetSocketAddress(target, ACK_PORT));
	}

	private static DatagramSocket open(InetSocketAddress at) throws IOException
	{
		DatagramSocket s = new DatagramSocket(null);
		// The receivers hold the same ports on the wildcard address of this machine.
		s.setReuseAddress(true);
		s.bind(at);
		return s;
	}

	/** Sends the datagram and returns the acknowledgement of id, or null when none came within timeoutMs. */
	public byte[] send(ByteBuffer datagram, int id, int timeoutMs) throws IOException
	{
		m_send.send(new DatagramPacket(datagram.array(), datagram.limit(), m_receiver));
		long end = System.currentTimeMillis() + timeoutMs;
		byte[] buf = new byte[64];
		while (System.currentTimeMillis() < end)
		{
			DatagramPacket ack = new DatagramPacket(buf, buf.length);
			m_ack.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try { m_ack.receive(ack); } catch (SocketTimeoutException ex) { return null; }
			byte[] ret = java.util.Arrays.copyOf(buf, ack.getLength());
			if (ackedID(ret) == id)
				return ret;
		}
		return null;
	}

	/** CaptureLoop acks with 21 bytes (1, int id, float counter); the others echo the id as a float. */
	public static int ackedID(byte[] ack)
	{
		ByteBuffer bb = ByteBuffer.wrap(ack).order(ByteOrder.LITTLE_ENDIAN);
		return ack.length == 21 ? bb.getInt(1) : Math.round(bb.getFloat(0));
	}

	/**
	 * A CaptureLoop packet: CRC32 of bytes 4 to the end, a value it skips, the id, the queue length,
	 * 7 more leading values, the header and event blocks (count, values; no events take 2 slots)
	 * and the kinematic block (count, KIN_LEN values).
	 */
	public static ByteBuffer loopPacket(int id, int queueLen, float[] header, float[] events, float[] kin)
	{
		ByteBuffer bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0).putFloat(0).putFloat(id).putFloat(queueLen);
		for (int n = 4; n < 11; n++)
			bb.putFloat(0);
		put(bb, header);
		if (events.length == 0)
			bb.putFloat(0).putFloat(0);
		else
			put(bb, events);
		put(bb, kin);
		CRC32 crc = new CRC32();
		crc.update(bb.array(), 4, bb.position() - 4);
		bb.putInt(0, (int) crc.getValue());
		return bb.flip();
	}

	/** One CaptureThread frame: timestamp (never 0), the 12 status values in their order, the four arrays. */
	public record Frame(float timestamp, float[] status, float[] events, float[] kin, float[] analog, float[] custom) {}

	/** A CaptureThread datagram: id, version 0, queue size, timeouts, the frames, then timestamp 0. */
	public static ByteBuffer framePacket(int id, Frame... frames)
	{
		ByteBuffer bb = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
		bb.putFloat(id).putFloat(0).putFloat(0).putFloat(0);
		for (Frame f : frames)
		{
			bb.putFloat(f.timestamp());
			for (float v : f.status())
				bb.putFloat(v);
			for (float[] array : new float[][] { f.events(), f.kin(), f.analog(), f.custom() })
			{
				// An empty array still takes one value on the wire.
				put(bb, array);
				if (array.length == 0)
					bb.putFloat(0);
			}
		}
		return bb.putFloat(0).flip();
	}

	/** A TestUDPServer datagram: the id as a float. */
	public static ByteBuffer idPacket(int id)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(0, id);
	}

	private static void put(ByteBuffer bb, float[] values)
	{
		bb.putFloat(values.length);
		for (float v : values)
			bb.putFloat(v);
	}

	/** Synthetic motion at time t seconds: every value follows its own slow sine. */
	static float[] motion(double t, int len)
	{
		float[] ret = new float[len];
		for (int n = 0; n < len; n++)
			ret[n] = (float) Math.sin(t + n * 0.1);
		return ret;
	}

	@Override
	public void close()
	{
		m_send.close();
		m_ack.close();
	}

	public static void main(String[] args) throws Exception
	{
		String mode = args.length > 0 ? args[0] : "loop";
		int count = args.length > 1 ? Integer.parseInt(args[1]) : 5000, acked = 0;
		try (RTTarget target = new RTTarget(mode.equals("loop")))
		{
			for (int id = 1; id <= count; id++)
			{
				// 1 ms apart; the CaptureThread run is one trial, logged, 55 channels per frame.
				ByteBuffer datagram = switch (mode)
				{
					case "loop" -> loopPacket(id, 0, new float[0], new float[0], motion(id / 1000.0, KIN_LEN));
					case "frames" -> framePacket(id, new Frame(id, new float[] { 1, 1, 1, 1, 1, 1, 1, id, id - 1, 0, 0, 0 },
							new float[0], motion(id / 1000.0, 55), new float[0], new float[0]));
					default -> idPacket(id);
				};
				// An unacknowledged datagram is sent again, up to 3 times.
				for (int n = 0; n < 3; n++)
					if (target.send(datagram, id, 100) != null)
					{
						acked++;
						break;
					}
				Thread.sleep(1);
			}
		}
		System.out.printf("%d of %d acknowledged%n", acked, count);
	}
}
