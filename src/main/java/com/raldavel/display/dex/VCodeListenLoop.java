/*
 * Runs a background thread that receives UDP datagrams from one configured address into a pool of
 * reusable frames and keeps only the newest filled frame for a consumer. The receive loop takes a
 * frame from the pool, fills it, and makes it the active frame, returning the previous active one
 * to the pool. A consumer takes the active frame with getActiveFrame and hands it back with
 * releaseFrame, which also acknowledges its ID. The pool and the active slot are guarded by this
 * object's monitor.
 */
package com.raldavel.display.dex;

import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class VCodeListenLoop extends Thread {
	
	/**
	 * Volatile so that the receive thread sees the change made by stopListening; the loop checks
	 * it at least once per 10 ms select timeout.
	 */
	private volatile boolean m_bContinueCapture = true;
	private LinkedList<VCodeFrameUDP> m_frames = new LinkedList<>();
	private VCodeFrameUDP m_ActiveFrame = null;
	private VCodeAck m_Ack = new VCodeAck();

	protected VCodeListenLoop(){
		super("VCode listener");
		// The thread starts inside the constructor, so the socket opens as soon as the object
		// exists.
		start();
	}
	
	protected void stopListening(){
		m_Ack.endAckThread();
		m_bContinueCapture = false;
		// Waits at most 100 ms, which covers several select timeouts; if the loop has not ended by
		// then, this returns anyway.
		try{join(100);}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private synchronized VCodeFrameUDP getReadingFrame(){
		if( m_frames.isEmpty() ){
			m_frames.add( new VCodeFrameUDP() );
		}
		// The pool only grows when it is empty. Frames return to it through swapActive,
		// releaseFrame, or run() when a receive yields no data.
		return m_frames.removeFirst();
	}
	
	private synchronized void swapActive( VCodeFrameUDP frame ){
		if( m_ActiveFrame != null ){m_frames.addLast(m_ActiveFrame);}
		m_ActiveFrame = frame;
	}
	
	synchronized VCodeFrameUDP getActiveFrame(){
		VCodeFrameUDP ret = m_ActiveFrame;
		// Clearing the slot hands the frame to the caller, so the same frame is never returned
		// twice; null means no new datagram arrived since the last call.
		m_ActiveFrame = null;
		return ret;
	}
	
	synchronized void releaseFrame( VCodeFrameUDP completeFrame ){
		m_Ack.sendAck( completeFrame.getID() );
		m_frames.addLast(completeFrame);
	}


	
	@Override
	public void run(){
		Log.get().info("VCode Listen loop starting.");
		int nPort = 50000;
		// Start capturing traffic on the local network
		try(DatagramChannel receiveSocket = DatagramChannel.open(StandardProtocolFamily.INET);
			Selector selector = Selector.open()){

            receiveSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            receiveSocket.setOption(StandardSocketOptions.SO_RCVBUF, 64 * 1024);
            receiveSocket.bind(new InetSocketAddress(nPort));
			receiveSocket.configureBlocking(false);
			// Connecting limits the channel to datagrams coming from the target address on the
			// same port, 50000.
			receiveSocket.connect( new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Target_Address)), nPort));
			receiveSocket.register(selector, SelectionKey.OP_READ);

			Log.get().info("Capture sockets ready.");

			// Loop while capturing traffic
			while (m_bContinueCapture) {
				if( selector.select(10) == 0 ){
					continue;
				}

				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> it = selectedKeys.iterator();
				while( it.hasNext() ){
					SelectionKey key = it.next();
					it.remove();
					if( !key.isValid() || !key.isReadable() ){
						continue;
					}
					VCodeFrameUDP readInto = getReadingFrame();
					if( readInto.receive( (DatagramChannel)key.channel() ) > 0 ){
						// If the consumer has not taken the previous active frame, it goes back to
						// the pool here, so a slow consumer sees only the latest datagram.
						swapActive( readInto );
					} else {
						synchronized(this){ m_frames.addLast(readInto); }
					}
				}
			}
		}
		catch(Exception ex){Log.get().error("Error in capture loop", ex);}
		Log.get().info("Capture loop ending.");
	}
}
