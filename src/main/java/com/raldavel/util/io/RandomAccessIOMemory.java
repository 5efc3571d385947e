/*
 * Keeps written bytes in an array that grows as needed. m_loc is the write cursor and
 * m_highestWrite is the furthest end ever written, which sets the data's size.
 */
package com.raldavel.util.io;

import java.io.IOException;

public class RandomAccessIOMemory extends RandomAccessIO
{
    private byte[] m_data;
    private int m_loc = 0;
    /**
     * Seeking back and overwriting never lowers this, and any gap left by seeking past it reads as
     * zeros.
     */
    private int m_highestWrite = 0;

    // 1MB growth
    private static int GROW_BY =  1 << 20;

    public RandomAccessIOMemory( int size )
    {
        m_data = new byte[ size ];
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public void seek( int pos )
    {
        m_loc = pos;
    }

    @Override
    public void write( byte[] data, int offset, int len )
    {
        if ( m_data.length < m_loc + len )
        {
            ensureSize( m_loc + len );
        }
        System.arraycopy( data, offset, m_data, m_loc, len );
        m_loc += len;
        if ( m_loc > m_highestWrite )
        {
            m_highestWrite = m_loc;
        }
    }

    @Override
    public long getFilePointer() throws IOException
    {
        return m_loc;
    }

    public long getSize() throws IOException
    {
        return m_highestWrite;
    }

    public byte[] getByteBuffer()
    {
        // Returns the backing array itself, including unused space beyond getSize.
        return m_data;
    }

    public byte[] toByteArray()
    {
        byte[] out = new byte[ m_highestWrite ];
        System.arraycopy( m_data, 0, out, 0, m_highestWrite );
        return out;
    }

    private void ensureSize( int newSize )
    {
        // Grows in 1MB steps until newSize fits. Example: from a length of 1048576, a need of
        // 3000000 tries 2097152 and then settles on 3145728.
        int allocSize = m_data.length + GROW_BY;
        while ( allocSize < newSize )
        {
            allocSize += GROW_BY;
        }
        byte[] tmp = new byte[ allocSize ];
        System.arraycopy( m_data, 0, tmp, 0, m_data.length );
        m_data = tmp;
    }

}
