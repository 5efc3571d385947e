/*
 * VCodeFrame that fills itself from one UDP datagram. It reads into a raw buffer, requires a
 * version of at least 23 in the top byte of the first int, then takes the frame ID from the second
 * int.
 */
package com.raldavel.display.dex;

import com.raldavel.display.VCodeByteBuffer;
import com.raldavel.display.VCodeFrame;
import com.raldavel.util.Log;

import java.io.IOException;
import java.nio.channels.DatagramChannel;

public class VCodeFrameUDP extends VCodeFrame
{
    private VCodeByteBuffer m_RawFrame = new VCodeByteBuffer();

    VCodeFrameUDP()
    {
        super( 1 );
    }
    
    int receive( DatagramChannel receiveSocket ) throws IOException
    {
        int read = m_RawFrame.readFrom( receiveSocket );
        // When nothing is read, the frame ID stays unchanged and the count is returned as is.
        if( read > 0 )
        {
            // Shift and mask take the top byte, ignoring sign: a first int of 0x17000000 gives 23
            // and passes.
            int version = (m_RawFrame.getInt() >> 24) & 0xff;
            if( version < 23 )
            {
                Log.get().error( "The vcode frame does not have the correct version, it is: " + version );
                return -1;
            }
            m_nFrameID = m_RawFrame.getInt();
        }
        return read;
    }
}
