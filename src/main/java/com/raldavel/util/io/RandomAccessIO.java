/*
 * Gives one seek-and-write interface over either a file on disk or a growable byte array in
 * memory. The static factories pick the backing, and the memory factories return the concrete type
 * so that callers can reach its size and contents.
 */
package com.raldavel.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public abstract class RandomAccessIO implements Closeable
{
    public static RandomAccessIO openFile( String strFileName ) throws IOException
    {
        return openFile( new File(strFileName) );
    }

    public static RandomAccessIO openFile( File f ) throws IOException
    {
        return new RandomAccessIOFile( f );
    }

    public static RandomAccessIOMemory openMemory() throws IOException
    {
        // Starts with 1MB; writes past that grow the array.
        return openMemory( 1 << 20 /* 1MB */ );
    }

    public static RandomAccessIOMemory openMemory( int size ) throws IOException
    {
        return new RandomAccessIOMemory( size );
    }

    public abstract void seek( int pos ) throws IOException;
    public abstract void write( byte[] data, int offset, int len ) throws IOException;
    public void write( byte[] data ) throws IOException
    {
        // Writes the whole array from its first byte.
        write( data, 0, data.length );
    }
    public abstract long getFilePointer() throws IOException;
}
