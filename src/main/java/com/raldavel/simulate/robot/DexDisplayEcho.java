/*
 * Relays state packets from the RT target toward the host. A non-blocking channel bound to local
 * port 50002 and connected to the target's port 50002 receives the datagrams. Every 8th one is
 * copied and sent from local port 50001 to the host address on port 50005. A selector with a 500
 * ms timeout drives the loop, which runs until an exception escapes it. ackPacket sends a 4-byte
 * acknowledgement to the target through the shared static buffer.
 */
package com.raldavel.simulate.robot;

import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class DexDisplayEcho {

	private static InetSocketAddress m_AckDestinationRT;
	private static InetSocketAddress m_AckDestinationGUI;

	private static ByteBuffer m_AckBuff;

	public static void main(String[] args) {
		m_AckBuff = ByteBuffer.allocate(4);
		m_AckBuff.order(ByteOrder.LITTLE_ENDIAN);

		try (DatagramChannel receiveSocket = DatagramChannel.open(StandardProtocolFamily.INET);
				DatagramChannel ackSocket = DatagramChannel.open(StandardProtocolFamily.INET);
				Selector selector = Selector.open()) {
			
			receiveSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			receiveSocket.setOption(StandardSocketOptions.SO_RCVBUF, 65536);
			receiveSocket.bind(new InetSocketAddress(50002));
			receiveSocket.configureBlocking(false);
			// Because the channel is connected, only datagrams from the target address and port
			// are read on it.
			receiveSocket.connect(new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Target_Address)), 50002));
			receiveSocket.register(selector, SelectionKey.OP_READ);
			m_AckDestinationRT = new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Target_Address)), 50002);
			
		    ackSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
	  		ackSocket.setOption(StandardSocketOptions.SO_SNDBUF, 32768);
		    ackSocket.bind(new InetSocketAddress(50001));
		    ackSocket.configureBlocking(false);
			m_AckDestinationGUI = new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Host_Address)), 50005);
			ackSocket.connect(m_AckDestinationGUI);

			int nLastPacketID = 0;
			
			PacketBuffer buffer = new PacketBuffer();
			int counter = 0;
			while(true) {
				if(selector.select(500) == 0)
					continue;
				
				// Get keys
				Iterator<SelectionKey> i = selector.selectedKeys().iterator();

				// Walk through the ready keys collection and process data requests.
				while(i.hasNext()) {
					SelectionKey sk = i.next();
					// The selector never clears its selected-key set, so each key is removed here
					// or it would be handled again on the next pass.
					i.remove();

					// Read data
					if (!sk.isValid() || !sk.isReadable()) 
						continue;
						
					try {
						buffer.receive((DatagramChannel) sk.channel());
						// Echo only every 8th packet
						if(++counter % 8 == 0) {
							// getData copies the received bytes into a new buffer at position 0,
							// so the whole datagram is sent while the receive buffer is reused.
							echoPacket(ackSocket, buffer.getData());
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		// Reached only when setup or the selector loop throws, since the loop itself never ends.
		Log.get().info("Capture loop ending.");
	}

	public static void ackPacket(DatagramChannel ackSocket, int ID) throws Exception {
		m_AckBuff.position(0);
		// The ID is written as a little-endian float, so ID 42 is sent as 42.0f in four bytes.
		m_AckBuff.putFloat(ID);
		m_AckBuff.position(0);
		ackSocket.send(m_AckBuff, m_AckDestinationRT);
	}

	public static void echoPacket(DatagramChannel ackSocket, ByteBuffer bb) throws Exception {
		ackSocket.send(bb, m_AckDestinationGUI);
	}
}
