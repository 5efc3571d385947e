/*
 * Supplies VCodeFrames from a recorded exam file loaded at construction; getNextFrame hands out
 * frames by an increasing index. loadImages reads every image entry of the file and then closes
 * it, and getTexture always returns null.
 */
package com.raldavel.display.dex;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.display.ExamVCodes;
import com.raldavel.display.VCodeFrame;
import com.raldavel.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ExamFrameProvider implements FrameProvider
{
    private DBFile m_dbFile;
    private ExamVCodes m_vCodes;
    private int m_currFrame = 0;

    protected ExamFrameProvider()
    {
        File root = new File( "D:\\BKIN Data\\BKIN Dexterit-E Data - normals\\Subject_000000000" );
        String file = "000000000_2016-03-02_15-17-43.zip";
        m_dbFile = Database.loadFile( new File( root, file ) );
        m_vCodes = new ExamVCodes( m_dbFile );
    }

    @Override
    public VCodeFrame getNextFrame()
    {
        // Post-increment: the first call returns index 0, the next index 1, and so on.
        return m_vCodes.getFrameAtIndex( m_currFrame++ );
    }

    @Override
    public Object getTexture( int nIDX )
    {
        return null;
    }

    @Override
    public void loadImages()
    {
        // Extensions are matched case-sensitively on the original names, but the names are stored
        // lowercased, then sorted and passed to readRawDataFile.
        ArrayList<String> rawFiles = m_dbFile.listRawDataFiles();
        ArrayList<String> imageFiles = new ArrayList<String>();
        for( String name : rawFiles )
        {
            if( name.endsWith( ".jpg" ) || name.endsWith( ".png" ) || name.endsWith( ".bmp" ) )
            {
                imageFiles.add( name.toLowerCase() );
            }
        }

        Collections.sort( imageFiles );

        for( String name : imageFiles )
        {
            try
            {
                // A read error is logged and the loop continues with the next name.
                byte[] data = m_dbFile.readRawDataFile( name, true );
                new ByteArrayInputStream( data );
            }
            catch( Exception ex )
            {
                Log.get().error( "Error reading image file", ex );
            }
        }

        try
        {
            // Any failure while closing is ignored.
            m_dbFile.closeReadingFile();
        }
        catch( Exception ex )
        {
        }
    }
}
