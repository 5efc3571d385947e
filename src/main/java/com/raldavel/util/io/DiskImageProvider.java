/*
 * Supplies images from a single directory on disk. Names are file names relative to that
 * directory, and the listing keeps only names that ImageUtils accepts as image files.
 */
package com.raldavel.util.io;

import com.raldavel.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class DiskImageProvider implements ImageProvider
{
    private File m_root;

    public DiskImageProvider( File root )
    {
        m_root = root;
    }

    @Override
    public BufferedImage getImage( String name ) throws IOException
    {
        // ImageIO.read returns null when no installed reader can decode the file.
        return ImageIO.read( new File(m_root, name) );
    }

    @Override
    public String[] getImageNames()
    {
        File[] contents;
        // A null, missing or non-directory root, or a failed listing, all produce an empty array
        // instead of an exception.
        if ( m_root == null || !m_root.exists() || !m_root.isDirectory() || (contents = m_root.listFiles()) == null )
        {
            return new String[ 0 ];
        }

        ArrayList<String> alNames = new ArrayList<>();
        for ( File f : contents )
        {
            if ( ImageUtils.isImageFileName( f.getName() ) )
            {
                alNames.add( f.getName() );
            }
        }
        return alNames.toArray( new String[ alNames.size() ] );
    }
}
