/*
 * Streams the simulated robot state over UDP from its own thread, which the constructor starts.
 * Each cycle serialises the xPC state little-endian into a reusable 4096-byte buffer, advances the
 * state with tick, and sends the written bytes to the configured RT target address on port 50050.
 * The loop is paced at about 0.5 ms per cycle. stopSending clears the volatile flag, after which
 * the loop finishes its current cycle and the socket is closed on exit.
 */
package com.raldavel.simulate.robot;

import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;
import com.raldavel.util.ThreadUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataSocket extends Thread {

	private SimulationDocument m_doc;
	private volatile boolean  m_bRun = true;
	
	DataSocket(SimulationDocument doc) {
		super("Data writing socket");
		m_doc = doc;
		start();		
	}
	
	void stopSending() {
		m_bRun = false;
	}
	
	@Override
	public void run() {
		
		try (DatagramSocket sendSocket = new DatagramSocket()) {
			sendSocket.setReuseAddress(true);

			byte[] buff = new byte[4096];
			while(m_bRun) {
				// Get the time
				double startTime = System.nanoTime() / 1e9;

				ByteBuffer bb = ByteBuffer.wrap(buff);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				// The packet carries the state as it was before this cycle's tick.
				m_doc.getXPCState().writeState(bb);
				
				// Calculate a new state
				m_doc.getXPCState().tick();
				DatagramPacket packet = new DatagramPacket(buff, 0, bb.position(), 
						new InetSocketAddress(Settings.get(SettingName.RT_Target_Address), 50050));
				sendSocket.send(packet);
				
				// Accurate sleep for 0.5 ms minus time elapsed
				ThreadUtils.accurateSleep(startTime, 0.0005);
			}
		}
		catch(Exception sEx) {
			sEx.printStackTrace();
		}
	}
}
