/*
 * Receives UDP datagrams on localhost port 50005 forever and prints, for each, how far the second
 * int in the packet moved since the last one, the packet length and the milliseconds elapsed since
 * the previous datagram.
 */
package com.raldavel.display;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class VCODEListener
{
	
	public static void main(String[] args)
	{
		try
		{
			DatagramSocket socket = new DatagramSocket(50005, InetAddress.getByName("127.0.0.1"));
			// 65600 bytes exceeds the largest possible UDP datagram, so no packet is truncated.
			byte[] buff = new byte[65600];
			
			DatagramPacket dp = new DatagramPacket(buff, 0, buff.length);
			
			ByteBuffer bb = ByteBuffer.wrap(buff);
			IntBuffer ib = bb.asIntBuffer();
			ib.mark();
			socket.setSoTimeout(0);
			
			long start = System.currentTimeMillis();
			int nLastFrame = 0;
			
			socket.setReceiveBufferSize(2048);
			System.out.println("Buff:" + socket.getReceiveBufferSize());
			
			while(true)
			{
				socket.receive(dp);
				ib.reset();
				// Absolute read of bytes 4 to 7, big-endian by ByteBuffer default.
				int nFrame = ib.get(1);
				
				System.out.println("delta: " + (nFrame - nLastFrame) + ", len: " + dp.getLength() + ", " + (System.currentTimeMillis() - start));
				start = System.currentTimeMillis();
				try
				{
					Thread.sleep(1);
				}catch(Exception ex){}
				
				nLastFrame = nFrame;
			}
			
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
