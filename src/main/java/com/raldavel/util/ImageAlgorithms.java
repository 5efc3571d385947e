/*
 * Holds an image and a row-major ARGB copy of its pixels; the operations rewrite that copy, and
 * setRGB writes it back into the image.
 */
package com.raldavel.util;

import java.awt.image.BufferedImage;

public class ImageAlgorithms
{	
	private BufferedImage m_Image;	
	private int[] m_ARGB;
	
	public ImageAlgorithms( BufferedImage bi )
	{
		m_Image = bi;
		extract();
	}
	
	public int[] extract()
	{
		m_ARGB = new int[m_Image.getHeight() * m_Image.getWidth()];
		
		m_Image.getRGB( 0, 0, m_Image.getWidth(), m_Image.getHeight(), m_ARGB, 0, m_Image.getWidth() );

		return( m_ARGB );
	}
	
 
	public void setRGB()
	{
		m_Image.setRGB( 0, 0, m_Image.getWidth(), m_Image.getHeight(), m_ARGB, 0, m_Image.getWidth() );	
	}
	
	
	public int[] toBinary()
	{
		int len = m_ARGB.length;
		for( int n = 0; n < len; n++ )
			m_ARGB[n] = (m_ARGB[n] & 0xFFFFFF) == 0xFFFFFF ? 0xFFFFFFFF : 0xFF000000;
		return( m_ARGB );
	}
	
	
	public int[] erode( int size )
	{
		// Writes to a new array that is swapped in at the end, so every window reads unchanged
		// pixels; the border where a window does not fit stays 0.
		int[] newImage = new int[m_ARGB.length];
		
		// With size 3, the window runs from x-1 to x+1, so on a width of 10 only x from 1 to 8 is
		// set; a pixel turns white if any pixel in its window has non-zero RGB.
		int nHalfX = size / 2;
		int nHalfY = size / 2;
		int nXStop = m_Image.getWidth() - nHalfX;
		int nYStop = m_Image.getHeight() - nHalfY;
		for( int y = nHalfY; y < nYStop; y++ )
		{
			int nYOffset = y * m_Image.getWidth();
			
			for( int x = nHalfX; x < nXStop; x++ )
			{
				if( containsPixels( x - nHalfX, y - nHalfY, size ) )
					newImage[nYOffset + x] = 0xFFFFFFFF;
				else
					newImage[nYOffset + x] = 0xFF000000;
			}
		}
		
		m_ARGB = newImage;
		
		return( m_ARGB );
	}
	
	
	private boolean containsPixels( int xStart, int yStart, int size )
	{
		for( int y = yStart; y < yStart + size; y++ )
		{
			int offset = y * m_Image.getWidth();
			for( int x = xStart; x < xStart + size; x++ )
				if( (m_ARGB[x + offset] & 0xFFFFFF) != 0 )
					return( true );
		}
		
		return( false );
	}

}
