/*
 * Stand-in for the robot's real-time target machine, a host that this project does not hold. It
 * plays that machine's part for the capture receivers (gui/capture: CaptureLoop, CaptureThread,
 * TestUDPServer) and the VCode receivers (display/dex/VCodeListenLoop, simulate/robot/DexDisplayEcho)
 * and no more, written from their parsers: it sends their datagrams to this computer's port 50000
 * and reads the acknowledgements that come back on port 50001. It binds the target's address
 * (setting RT_Target_Address), so on one machine it runs as a second host on a second loopback
 * address such as 127.0.0.2; it sends to RT_Host_Address.
 *
 *   java com.raldavel.stubs.rt.RTTarget loop|frames|echo|vcode|angles [count] [port]
 *
 * loop: packets for CaptureLoop, frames: frame lists for CaptureThread, echo: ids for TestUDPServer,
 * vcode: VCode frames from and to port (50000, VCodeListenLoop; 50002, DexDisplayEcho), angles:
 * receives and prints the arm angles that simulate/robot/DataSocket sends to port 50050.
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
	public static final int VCODE_VERSION = 37, ANGLE_PORT = 50050;

	private final DatagramSocket m_send, m_ack;
	private final InetSocketAddress m_receiver;

	/** fromDataPort: send from the target's port 50000, the peer that CaptureLoop connects to. */
	public RTTarget(boolean fromDataPort) throws IOException
	{
		this(fromDataPort ? DATA_PORT : 0, DATA_PORT);
	}

	/** Sends from the target's port from (0: any) to this computer's port to. */
	public RTTarget(int from, int to) throws IOException
	{
		InetAddress target = InetAddress.getByName(Settings.get(SettingName.RT_Target_Address));
		m_receiver = new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Host_Address)), to);
		m_send = open(new InetSocketAddress(target, from));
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

	/**
	 * A VCode frame, big-endian (display/VCodeFrame without its leading index): header (version in
	 * the top byte, the code count in the low 16 bits), frame id, the codes, end marker.
	 */
	public static ByteBuffer vcodeFrame(int frameID, ByteBuffer... codes)
	{
		ByteBuffer bb = ByteBuffer.allocate(65536).putInt(VCODE_VERSION << 24 | codes.length).putInt(frameID);
		for (ByteBuffer code : codes)
			bb.put(code.duplicate());
		return bb.putInt(0xFFFF0000).flip();
	}

	/**
	 * One version 37 VCode record (display/VCode): its length in ints, the shape, the flag bits,
	 * then body, a whole number of ints holding the fields in the order VCode reads them.
	 */
	public static ByteBuffer vcode(int shape, int flags, ByteBuffer body)
	{
		ByteBuffer bb = ByteBuffer.allocate(4 + body.position());
		bb.put((byte) (bb.capacity() / 4)).put((byte) shape).putShort((short) flags);
		return bb.put(body.flip()).flip();
	}

	/** A circle shown to the subject, filled with argb (alpha in the top byte), radius and centre in metres. */
	public static ByteBuffer circle(int argb, double radius, double x, double y)
	{
		ByteBuffer body = ByteBuffer.allocate(12).putInt(argb).putShort(ticks(radius)).putShort((short) 0);
		return vcode(1, 1 << 1 | 1 << 5, body.putShort(ticks(x)).putShort(ticks(y)));
	}

	/** Frame id: a red target going round, and one to three white ones, so the frame lengths vary. */
	public static ByteBuffer targets(int id)
	{
		ByteBuffer[] codes = new ByteBuffer[2 + id % 3];
		codes[0] = circle(0xFFFF0000, 0.02, 0.1 * Math.cos(id / 500.0), 0.3 + 0.1 * Math.sin(id / 500.0));
		for (int n = 1; n < codes.length; n++)
			codes[n] = circle(0xFFFFFFFF, 0.01, -0.3 + 0.15 * n, 0.1);
		return vcodeFrame(id, codes);
	}

	/** Metres as VCode ticks of 1/32768 m. */
	public static short ticks(double metres)
	{
		return (short) Math.round(metres * 32768);
	}

	/** Prints the shoulder and elbow angles of each DataSocket datagram that differ from the last, count datagrams. */
	static void printAngles(int count) throws IOException
	{
		try (DatagramSocket s = open(new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Target_Address)), ANGLE_PORT)))
		{
			ByteBuffer bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
			String last = "";
			for (int n = 0; n < count; n++)
			{
				s.receive(new DatagramPacket(bb.array(), bb.capacity()));
				// right shoulder, right elbow, left shoulder, left elbow (radians)
				String angles = String.format("right %.4f %.4f, left %.4f %.4f", bb.getFloat(0), bb.getFloat(4), bb.getFloat(8), bb.getFloat(12));
				if (!angles.equals(last))
					System.out.println(angles);
				last = angles;
			}
		}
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
		int port = args.length > 2 ? Integer.parseInt(args[2]) : DATA_PORT;
		if (mode.equals("angles"))
		{
			printAngles(count);
			return;
		}
		boolean vcode = mode.equals("vcode");
		try (RTTarget target = vcode ? new RTTarget(port, port) : new RTTarget(mode.equals("loop")))
		{
			for (int id = 1; id <= count; id++)
			{
				// 1 ms apart; the CaptureThread run is one trial, logged, 55 channels per frame.
				ByteBuffer datagram = switch (mode)
				{
					case "loop" -> loopPacket(id, 0, new float[0], new float[0], motion(id / 1000.0, KIN_LEN));
					case "frames" -> framePacket(id, new Frame(id, new float[] { 1, 1, 1, 1, 1, 1, 1, id, id - 1, 0, 0, 0 },
							new float[0], motion(id / 1000.0, 55), new float[0], new float[0]));
					case "vcode" -> targets(id);
					default -> idPacket(id);
				};
				// An unacknowledged datagram is sent again, up to 3 times; a VCode frame is sent once.
				for (int n = 0; n < (vcode ? 1 : 3); n++)
					if (target.send(datagram, id, vcode ? 5 : 100) != null)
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
