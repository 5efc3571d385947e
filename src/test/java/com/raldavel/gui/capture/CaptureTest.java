package com.raldavel.gui.capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.stubs.rt.RTTarget;
import com.raldavel.util.Mains;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The receivers against the real-time target's stand-in, which runs as a second host, 127.0.0.2. */
class CaptureTest
{
	@BeforeAll
	static void loopback()
	{
		Settings.set(SettingName.RT_Target_Address, "127.0.0.2");
		Settings.set(SettingName.RT_Host_Address, "127.0.0.1");
	}

	/** Sends until the receiver, which binds its ports in its own thread or process, acknowledges. */
	private static byte[] firstAck(RTTarget target, ByteBuffer datagram, int id) throws Exception
	{
		byte[] ack = null;
		// At most 100 tries of 100 ms each, about 10 s, before the test fails.
		for (int n = 0; n < 100 && ack == null; n++)
			ack = target.send(datagram, id, 100);
		assertNotNull(ack, "no acknowledgement");
		return ack;
	}

	/**
	 * Joins slices given as start and length pairs; for example, values(b, 10, 8, 30, 8) returns
	 * b[10..17] followed by b[30..37], 16 floats.
	 */
	private static float[] values(float[] from, int... startLen)
	{
		float[] ret = new float[0];
		for (int n = 0; n < startLen.length; n += 2)
		{
			int len = ret.length;
			ret = java.util.Arrays.copyOf(ret, len + startLen[n + 1]);
			System.arraycopy(from, startLen[n], ret, len, startLen[n + 1]);
		}
		return ret;
	}

	@Test
	void captureLoopChecksAcknowledgesAndKeepsTheLatestValues() throws Exception
	{
		// a[n] = n + 0.5 and b[n] = -n - 0.25 never coincide, so each recent value shows which
		// packet it came from.
		float[] a = new float[RTTarget.KIN_LEN], b = new float[RTTarget.KIN_LEN];
		for (int n = 0; n < a.length; n++)
		{
			a[n] = n + 0.5f;
			b[n] = -n - 0.25f;
		}
		CaptureLoop.startLoop();
		try (RTTarget target = new RTTarget(true))
		{
			// The acknowledgement is 21 bytes, and its first byte equals the packet id 1.
			byte[] ack = firstAck(target, RTTarget.loopPacket(1, 0, new float[0], new float[0], a), 1);
			assertEquals(21, ack.length);
			assertEquals(1, ack[0]);
			// a longer packet after a short one is read whole
			ByteBuffer longer = RTTarget.loopPacket(2, 0, new float[] { 7, 8, 9 }, new float[] { 3, 4 }, b);
			assertNotNull(target.send(longer, 2, 500));
			// Packets come out in arrival order, and element 2 holds each packet's id.
			float[] p = CaptureLoop.getNextPacket();
			assertEquals(1, p[2]);
			p = CaptureLoop.getNextPacket();
			assertEquals(2, p[2]);
			// The whole longer packet is returned as floats, extra arrays included, one float per
			// 4 bytes.
			assertEquals(longer.limit() / 4, p.length);
			// From packet 2: arm angles from indices 0, 1, 20 and 21; force-torque from runs at 10
			// and 30; gaze from 40 and 41; FP from 53 to 66.
			assertArrayEquals(new float[] { b[0], b[1], b[20], b[21] }, CaptureLoop.getRecentArmAngles());
			assertArrayEquals(values(b, 10, 8, 30, 8), CaptureLoop.getRecentFTData());
			assertArrayEquals(values(b, 40, 2), CaptureLoop.getRecentGaze());
			assertArrayEquals(values(b, 53, 14), CaptureLoop.getRecentFPData());

			// one flipped bit: dropped, not acknowledged, the latest values stay
			ByteBuffer bad = RTTarget.loopPacket(3, 0, new float[0], new float[0], a);
			// Flips the lowest bit of byte 100, so the packet no longer passes the check.
			bad.put(100, (byte) (bad.get(100) ^ 1));
			assertNull(target.send(bad, 3, 300));
			// An empty array means no packet is waiting.
			assertEquals(0, CaptureLoop.getNextPacket().length);
			assertArrayEquals(new float[] { b[0], b[1], b[20], b[21] }, CaptureLoop.getRecentArmAngles());
		}
		finally
		{
			CaptureLoop.stopLoop();
		}
	}

	@Test
	void captureThreadReceivesParsesAndAcknowledgesFrames() throws Exception
	{
		CaptureThread capture = new CaptureThread();
		try (RTTarget target = new RTTarget(false))
		{
			// Two logged frames with arrays of each length: the second frame's calibration value
			// is found only when the first frame was read in full.
			float[] status = { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 }, pressed = status.clone();
			// Field 9 of the second frame's status array carries the calibration bit field, so 5
			// is read only when the parser reaches that frame.
			pressed[9] = 5;
			ByteBuffer datagram = RTTarget.framePacket(7,
					new RTTarget.Frame(1000, status, new float[] { 3 }, new float[55], new float[0], new float[2]),
					new RTTarget.Frame(1001, pressed, new float[0], new float[55], new float[0], new float[0]));
			// A frame datagram is acknowledged with 4 bytes.
			assertEquals(4, firstAck(target, datagram, 7).length);
			int calibration = 0;
			// Up to 100 polls 10 ms apart, since parsing happens on the capture thread.
			for (int n = 0; n < 100 && calibration == 0; n++)
			{
				Thread.sleep(10);
				calibration = capture.getEPCalibrationBitField();
			}
			assertEquals(5, calibration);
			assertTrue(capture.isLogging());
		}
		finally
		{
			capture.stopCapture();
			// Waits up to 2 s for the thread to end after stopCapture.
			capture.join(2000);
		}
	}

	@Test
	void testUDPServerAnswersEveryDatagramWithItsId(@TempDir Path dir) throws Exception
	{
		// The server loops for ever, so it runs as its own process, reading dex.ini in its folder.
		Files.writeString(dir.resolve("dex.ini"), "RT_Target_Address=127.0.0.2\nRT_Host_Address=127.0.0.1\n");
		Process server = Mains.java(dir.toFile(), TestUDPServer.class);
		try (RTTarget target = new RTTarget(false))
		{
			firstAck(target, RTTarget.idPacket(1), 1);
			// Each of ids 2 to 20 gets one send with a 500 ms wait.
			for (int id = 2; id <= 20; id++)
				assertNotNull(target.send(RTTarget.idPacket(id), id, 500), "no answer to " + id);
		}
		finally
		{
			// The server never returns by itself; waitFor makes sure it has ended before the
			// temporary folder is removed.
			server.destroyForcibly().waitFor();
		}
	}
}
