/*
 * Writes to a file at any offset by delegating each call to a RandomAccessFile opened for reading
 * and writing.
 */
package com.raldavel.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessIOFile extends RandomAccessIO
{
    private RandomAccessFile m_raf;

    /**
     * Package-private, so instances come from RandomAccessIO.openFile. Mode "rw" creates the file
     * if it does not exist.
     */
    RandomAccessIOFile( File f ) throws FileNotFoundException
    {
        m_raf = new RandomAccessFile( f, "rw" );
    }

    @Override
    public void close() throws IOException
    {
        m_raf.close();
    }

    @Override
    public void seek( int pos ) throws IOException
    {
        // The int offset widens to long, so only the first 2GB can be reached.
        m_raf.seek( pos );
    }

    @Override
    public void write( byte[] data, int offset, int len ) throws IOException
    {
        m_raf.write( data, offset, len );
    }

    @Override
    public long getFilePointer() throws IOException
    {
        return m_raf.getFilePointer();
    }
}
