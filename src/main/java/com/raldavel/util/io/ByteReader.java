/*
 * Reads bytes, shorts, floats and fixed-size slices through one interface, backed by either a
 * ByteBuffer or an InputStream depending on which wrap factory is called. The buffer form hands
 * each call to the ByteBuffer, using its position and byte order. The stream form keeps its own
 * count of bytes consumed as its position, so it can only move forward, and it decodes multi-byte
 * values in the order given to wrap.
 */
package com.raldavel.util.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteReader
{
    public abstract byte get() throws IOException;

    public abstract void get( byte[] data ) throws IOException;

    public abstract int position() throws IOException;

    public abstract ByteReader position( int pos ) throws IOException;

    public abstract int remaining() throws IOException;

    public abstract short getShort() throws IOException;

    public abstract float getFloat() throws IOException;

    public abstract ByteBuffer slice( int size ) throws IOException;

    /**
     * Reads move the given buffer's own position, so other code holding bb sees every read.
     */
    public static ByteReader wrap( ByteBuffer bb )
    {
        return new ByteBufferByteReader( bb );
    }

    /**
     * order affects only getShort and getFloat; single bytes and slices are returned raw.
     */
    public static ByteReader wrap( InputStream inputStream, ByteOrder order )
    {
        return new InputStreamByteReader( inputStream, order );
    }

    private static class ByteBufferByteReader extends ByteReader
    {
        ByteBuffer m_bb;

        ByteBufferByteReader( ByteBuffer bb )
        {
            m_bb = bb;
        }

        @Override
        public byte get()
        {
            return m_bb.get();
        }

        @Override
        public void get( byte[] data )
        {
            m_bb.get( data );
        }

        @Override
        public int position()
        {
            return m_bb.position();
        }

        @Override
        public ByteReader position( int nNewPos )
        {
            m_bb.position( nNewPos );
            return this;
        }

        @Override
        public int remaining()
        {
            return m_bb.remaining();
        }

        @Override
        public short getShort()
        {
            return m_bb.getShort();
        }

        @Override
        public float getFloat()
        {
            return m_bb.getFloat();
        }

        @Override
        public ByteBuffer slice( int size )
        {
            // The slice starts at the current position and shares its bytes with m_bb, while
            // m_bb's position stays where it was.
            ByteBuffer ret = m_bb.slice();
            // limit throws IllegalArgumentException if size is larger than the bytes remaining.
            ret.limit( size );
            return ret;
        }
    }

    private static class InputStreamByteReader extends ByteReader
    {
        DataInputStream m_in;
        ByteOrder m_order;
        /**
         * Counts every byte consumed, skipped ones included, and is the value position() reports.
         */
        int m_nBytesRead = 0;

        InputStreamByteReader( InputStream in, ByteOrder order )
        {
            m_in = new DataInputStream( in );
            m_order = order;
        }

        @Override
        public byte get() throws IOException
        {
            // read() returns -1 only at end of stream
            int value = m_in.read();
            // Only a real byte moves the count forward, so reaching end of stream leaves the
            // position unchanged.
            if ( value >= 0 )
            {
                m_nBytesRead++;
            }
            return (byte) value;
        }

        @Override
        public void get( byte[] data ) throws IOException
        {
            // readFully either fills the whole array or throws EOFException, so adding data.length
            // keeps the count exact.
            m_in.readFully( data );
            m_nBytesRead += data.length;
        }

        @Override
        public int position()
        {
            return m_nBytesRead;
        }

        @Override
        public ByteReader position( int nNewPos ) throws IOException
        {
            if ( nNewPos >= m_nBytesRead )
            {
                // skipBytes can skip fewer bytes than asked near end of stream, so the count grows
                // only by what was actually skipped.
                m_nBytesRead += m_in.skipBytes( nNewPos - m_nBytesRead );
            }
            else
            {
                throw new IOException( "Can't move backwards!" );
            }
            return this;
        }

        @Override
        public int remaining() throws IOException
        {
            // available() gives only what can be read without blocking, which may be less than
            // what is left in the stream.
            return m_in.available();
        }

        @Override
        public short getShort() throws IOException
        {
            // Example: bytes 0x01 0x02 decode to 258 in BIG_ENDIAN order and to 513 in
            // LITTLE_ENDIAN.
            byte[] data = new byte[ 2 ];
            get( data );
            ByteBuffer bb = ByteBuffer.wrap( data );
            bb.order( m_order );
            return bb.getShort();
        }

        @Override
        public float getFloat() throws IOException
        {
            byte[] data = new byte[ 4 ];
            get( data );
            ByteBuffer bb = ByteBuffer.wrap( data );
            bb.order( m_order );
            return bb.getFloat();
        }

        @Override
        public ByteBuffer slice( int size ) throws IOException
        {
            // Reads size bytes off the stream into a new array, so the position moves forward by
            // size; the returned buffer has the default big-endian order.
            byte[] data = new byte[ size ];
            get( data );
            return ByteBuffer.wrap( data );
        }
    }

}
