/*
 * Tests HeightEncoderSim, a Swing window that also answers text commands over a local TCP port.
 * The first test sets the slider on the event thread, connects once the server is listening, and
 * sends requests one at a time. It checks that the count follows the slider minus the applied
 * offset and that the offset label changes. The second test runs this class's main in a child JVM
 * that opens the simulator and sends it a window-closing event, and it passes only if that process
 * ends by itself with code 0.
 */
package com.raldavel.simulate.heightencoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Opens the slider dialog, so it needs a display (e.g. an Xvfb); skipped otherwise. */
class HeightEncoderSimTest
{
	/**
	 * Sends one request and returns what a single read delivers, up to 128 bytes, so each reply
	 * must be short and arrive in one read.
	 */
	private static String ask(Socket s, String request) throws Exception
	{
		OutputStream out = s.getOutputStream();
		out.write(request.getBytes());
		out.flush();
		byte[] buf = new byte[128];
		InputStream in = s.getInputStream();
		return new String(buf, 0, in.read(buf));
	}

	@Test
	@Timeout(20)
	void servesTheThreeCommandsOnPort6000() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		HeightEncoderSim sim = new HeightEncoderSim();
		try
		{
			// invokeAndWait makes sure the slider value is set on the event thread before any
			// request is sent.
			SwingUtilities.invokeAndWait(() -> sim.m_slideHeight.setValue(100));
			// s stays null until a connection succeeds; the loop below tries 100 times, 50 ms
			// apart, about five seconds in all.
			Socket s = null;
			// the server binds its port in its own thread
			for (int n = 0; n < 100 && s == null; n++)
				try { s = new Socket("127.0.0.1", 6000); } catch (java.net.ConnectException ex) { Thread.sleep(50); }
			try (Socket c = s)
			{
				c.setSoTimeout(5000);
				// With the slider at 100 and no offset, the count is 100; after the offset of -20,
				// RUN! in upper case gets 100 - 20 = 80.
				assertEquals("counts=100", ask(c, "run!"));
				assertEquals("success", ask(c, "Set Offset=-20"));
				assertEquals("offset=-20", ask(c, "read offset"));
				assertEquals("counts=80", ask(c, "RUN!"));
			}
			// The reply to Set Offset also updates the window's label.
			assertEquals("Applied offset: -20", sim.m_labOffset.getText());
		}
		finally
		{
			sim.m_bClosing = true;
			SwingUtilities.invokeAndWait(sim::dispose);
		}
	}

	/** Run by the test below in a JVM of its own: opens the simulator and closes its window. */
	public static void main(String[] args) throws Exception
	{
		HeightEncoderSim sim = new HeightEncoderSim();
		// The closing event is dispatched on the event thread, as a real close would be; nothing
		// here exits the JVM, so the simulator's own close handling must end the process.
		SwingUtilities.invokeAndWait(() -> sim.dispatchEvent(new WindowEvent(sim, WindowEvent.WINDOW_CLOSING)));
	}

	@Test
	@Timeout(30)
	void closingTheWindowEndsTheSimulator() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Uses the same Java runtime and class path as the test run; inheritIO sends the child's
		// output to the test log.
		Process sim = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				HeightEncoderSimTest.class.getName()).inheritIO().start();
		try
		{
			// waitFor returns false if the child is still running after 20 s, for example when
			// closing the window does not end it.
			assertTrue(sim.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, sim.exitValue());
		}
		finally
		{
			// Kills the child if a failed or timed-out wait left it running.
			sim.destroyForcibly();
		}
	}
}
