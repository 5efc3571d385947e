package com.raldavel.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Output stream that can fill itself from an input stream and expose its bytes as a ByteBuffer.
 */
public class BKINByteArrayOutputStream extends ByteArrayOutputStream
{

    public BKINByteArrayOutputStream( int size )
    {
        super( size );
    }

    /**
     * a convenience method that reads & writes until EOF has been reached
     * @param inStream
     * @throws IOException
     */
    public void readIntoMemory( InputStream inStream ) throws IOException
    {
        byte[] data = new byte[ 4096 ];
        int len;
        while ( (len = inStream.read( data )) != -1 )
        {
            write( data, 0, len );
        }
    }

    /**
     * a convenience method that reads & writes until EOF has been reached or until
     * number of bytes read has reached "byteCount"
     * @param inStream
     * @param byteCount
     * @throws IOException
     */
    public void readIntoMemory( InputStream inStream, int byteCount ) throws IOException
    {
        byte[] data = new byte[ 4096 ];
        int len;
        while ( (len = inStream.read( data )) != -1 )
        {
            write( data, 0, len );
            // The limit is checked only after a whole chunk is written, so up to 4095 bytes past
            // byteCount can be kept. For example, byteCount 5000 with full 4096-byte reads ends at
            // 8192.
            if ( size() >= byteCount )
            {
                break;
            }
        }
    }

    /**
     * Returns the buffered data as a ByteBuffer.
     * @return
     */
    public ByteBuffer toByteBuffer()
    {
        // Wraps the internal array without copying. The limit hides the unused capacity past
        // count.
        ByteBuffer bb = ByteBuffer.wrap( buf );
        bb.limit( count );
        return bb;
    }

}
