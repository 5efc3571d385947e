package com.raldavel.display.dex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.display.VCircle;
import com.raldavel.display.VCode;
import com.raldavel.display.VCodeFrame;
import com.raldavel.display.VRectangle;
import com.raldavel.stubs.rt.RTTarget;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The VCode stream of the real-time target's stand-in, which runs as a second host, 127.0.0.2. */
class VCodeStreamTest
{
	@Test
	void aFrameOfSeveralCodesParses()
	{
		// a labelled rectangle, permanent id 5: id and label length, fill, length and height,
		// peak offset and rotation, location, "Go" padded to an int, label colour, height and attributes
		ByteBuffer rect = ByteBuffer.allocate(32).putShort((short) 5).putShort((short) 2).putInt(0xFF0000FF)
				.putShort(RTTarget.ticks(0.2)).putShort(RTTarget.ticks(0.1)).putShort((short) 0).putShort((short) 8192)
				.putShort(RTTarget.ticks(-0.25)).putShort(RTTarget.ticks(0.5)).put("Go\0\0".getBytes())
				.putInt(0xFFFFFFFF).putShort(RTTarget.ticks(0.03)).putShort((short) 0);
		// a circle with one more int than this parser reads: the next code is read from its own start
		ByteBuffer longer = ByteBuffer.allocate(20).put(RTTarget.circle(0xFF00FF00, 0.05, 0, 0.1)).put(0, (byte) 5).clear();
		ByteBuffer frame = RTTarget.vcodeFrame(42, RTTarget.circle(0xFFFF0000, 0.02, 0.125, 0.25),
				RTTarget.vcode(3, 1 << 1 | 1 << 3 | 1 << 4 | 1 << 5 | 1 << 7, rect), longer,
				RTTarget.circle(0x80FFFFFF, 0.01, -0.5, 0.375));
		// VCodeFrame reads a frame as stored in an exam file, after its index
		VCodeFrame parsed = new VCodeFrame(ByteBuffer.allocate(4 + frame.limit()).putInt(7).put(frame).flip());

		assertEquals(7, parsed.getIndex());
		assertEquals(42, parsed.getID());
		assertEquals(4, parsed.getObjectCount());
		VCode circle = parsed.getCode(0);
		assertInstanceOf(VCircle.class, circle);
		assertEquals(0.125f, circle.getLocation().x);
		assertEquals(0.25f, circle.getLocation().y);
		assertEquals(0xFF0000, circle.getFillColor().getRGB() & 0xFFFFFF);
		VCode r = parsed.getCode(1);
		assertInstanceOf(VRectangle.class, r);
		assertEquals(5, r.getID());
		assertEquals("Go", r.getLabel().getLabel());
		assertEquals(-0.25f, r.getLocation().x);
		assertEquals(Math.PI / 2, r.getRotation(), 1e-3);
		VCode last = parsed.getCode(3);
		assertEquals(-0.5f, last.getLocation().x);
		assertEquals(0.375f, last.getLocation().y);
		assertTrue(last.isOn());
	}

	@Test
	void theListenLoopReceivesFramesAndAcknowledgesThem() throws Exception
	{
		Settings.set(SettingName.RT_Target_Address, "127.0.0.2");
		Settings.set(SettingName.RT_Host_Address, "127.0.0.1");
		VCodeListenLoop loop = new VCodeListenLoop();
		try (RTTarget target = new RTTarget(RTTarget.DATA_PORT, RTTarget.DATA_PORT))
		{
			VCodeFrameUDP received = null;
			for (int n = 0; n < 100 && received == null; n++)
			{
				// sent until the loop, which binds its port in its own thread, has one
				target.send(RTTarget.vcodeFrame(9, RTTarget.circle(0xFFFF0000, 0.02, 0, 0)), 9, 20);
				received = loop.getActiveFrame();
			}
			assertNotNull(received, "no frame received");
			assertEquals(9, received.getID());
			// the target waits for the acknowledgement that releasing the frame sends
			CompletableFuture<byte[]> ack = CompletableFuture.supplyAsync(() -> {
				try { return target.send(RTTarget.targets(10), 10, 2000); } catch (Exception ex) { throw new RuntimeException(ex); }
			});
			VCodeFrameUDP next = null;
			for (int n = 0; n < 200 && (next == null || next.getID() != 10); n++, Thread.sleep(10))
				next = loop.getActiveFrame();
			assertNotNull(next, "no second frame");
			assertEquals(10, next.getID());
			loop.releaseFrame(next);
			assertNotNull(ack.get(), "no acknowledgement");
		}
		finally
		{
			loop.stopListening();
		}
	}
}
