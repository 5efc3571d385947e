/*
 * Thread, started by its constructor, that sends acknowledgements over UDP. sendAck queues float
 * IDs and wakes it; run takes one ID at a time and sends it as a 4-byte little-endian float to the
 * configured target on port 50001. endAckThread clears the queue and the run flag and wakes the
 * thread so it can leave its loop.
 */
package com.raldavel.display.dex;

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
import java.util.LinkedList;

public class VCodeAck extends Thread
{

    private boolean m_bContinue = true;
    private ByteBuffer m_AckBuff;
    private LinkedList<Float> m_AckIDs = new LinkedList<Float>();

    VCodeAck()
    {
        super( "VCode ACK thread" );
        start();
    }

    /**
     * Ends the ack thread, clearing pending acks and waking it if it is waiting.
     */
    protected synchronized void endAckThread()
    {
        m_AckIDs.clear();
        m_bContinue = false;
        notify();
    }

    /**
     * IDs are sent in the order they are queued.
     */
    protected synchronized void sendAck( float ID )
    {
        m_AckIDs.addLast( ID );
        notify();
    }

    @Override
    public void run()
    {
        // Only the ack thread uses this buffer.
        m_AckBuff = ByteBuffer.allocate( 4 );
        m_AckBuff.order( ByteOrder.LITTLE_ENDIAN );

        try ( DatagramChannel ackSocket = DatagramChannel.open( StandardProtocolFamily.INET ) )
        {
            ackSocket.setOption( StandardSocketOptions.SO_REUSEADDR, true );
            ackSocket.setOption( StandardSocketOptions.SO_SNDBUF, 64 );
            // Bound to local port 50001 and connected to the target's port 50001. In non-blocking
            // mode send does not wait, so with the 64-byte send buffer a datagram that does not
            // fit is not sent.
            ackSocket.bind( new InetSocketAddress( 50001 ) );
            ackSocket.configureBlocking( false );
            final InetSocketAddress dest = new InetSocketAddress( InetAddress.getByName( Settings.get( SettingName.RT_Target_Address ) ),
                    50001 );
            ackSocket.connect( dest );
            Log.get().info( "Capture sockets ready." );
            while( m_bContinue )
            {
                // -1 means no ID was taken, so an acknowledgement for ID -1 is never sent.
                float ID = -1;
                // ack any frames that we have been told to ack
                synchronized( this )
                {
                    // Waits only when the queue is empty, then checks again after waking, because
                    // endAckThread wakes the thread with an empty queue and the loop must then see
                    // the cleared flag.
                    if( m_AckIDs.isEmpty() )
                        wait();

                    if( !m_AckIDs.isEmpty() )
                        ID = m_AckIDs.removeFirst();
                }
                if( ID !=  - 1 )
                    ackPacket( ackSocket, dest, ID );
            }
        }
        catch( Exception ex )
        {
            Log.get().error( "Error in capture loop", ex );
        }
        Log.get().info( "Capture loop ending." );
    }

    /**
     * Position is reset before writing and again before sending, so exactly bytes 0..3 go out; for
     * example, 1.0f is sent as 00 00 80 3F.
     */
    private void ackPacket( DatagramChannel ackSocket, InetSocketAddress dest, float ID ) throws Exception
    {
        m_AckBuff.position( 0 );
        m_AckBuff.putFloat( ID );
        
        m_AckBuff.position( 0 );
        ackSocket.send( m_AckBuff, dest );
    }


}
