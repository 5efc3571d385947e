package com.raldavel.resources;

import com.raldavel.util.Log;
import com.cete.dynamicpdf.text.LineBreaker;
import com.cete.dynamicpdf.text.OpenTypeFont;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Methods and constants for accessing fonts from resources.
 */
public class Fonts
{
	/**
	 * toString returns the symbol itself, so a constant can be concatenated straight into report
	 * text. BLANK contributes nothing.
	 */
	public enum Symbols
	{
		BLANK(""), 
		DELTA("\u0394"), 
		SUPERSCRIPT_ONE("\u00B9"), 
		SUPERSCRIPT_TWO("\u00B2"), 
		SUPERSCRIPT_THREE("\u00B3");
		
		private String m_strKey; 
		
		Symbols(String k)
		{
			m_strKey=k;
		}
		@Override
		public String toString()
		{
			return m_strKey;
		}
		
	}
	
	public static final String ARIAL = "arial.ttf";
	public static final String ARIAL_BOLD = "arialbd.ttf";
	
	/**
	 * Symbol characters are drawn with Arial.
	 */
	public static final String REPORT_FONT_FOR_SYMBOLS = ARIAL;
	
	/**
	 * Returns a byte[] representation of a given font.
	 * 
	 * @param strName
	 *            the name of the font.
	 * @return the given font as a byte[].
	 */
	public static byte[] getFontBytes(String strName)
	{
		// Reads 1024-byte chunks until read returns -1. If an IOException occurs partway, it is
		// logged and the bytes read so far are returned.
		InputStream inputStream = getFontStream(strName);
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		try
		{
			for (int i = inputStream.read(buffer); i > -1; i = inputStream.read(buffer))
				bis.write(buffer, 0, i);
		}
		catch (IOException e)
		{
			Log.get().error("Failed to read image bytes.", e);
		}
		finally
		{
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException e)
			{
				Log.get().error("Failed to close font stream.", e);
			}
		}

		return bis.toByteArray();
	}

	/**
	 * Returns an InputStream from a given font.
	 * 
	 * @param fontName
	 *            the name of the font.
	 * @return an InputStream from a given font (or null if that font can't be
	 *         found/loaded).
	 */
	public static InputStream getFontStream(String fontName)
	{
		// The name is resolved under "fonts/" relative to this class's package. A missing resource
		// yields null rather than an exception.
		try
		{
			return Fonts.class.getResourceAsStream("fonts/" + fontName);
		}
		catch (Exception ex)
		{
			Log.get().error("Error loading font " + fontName, ex);
			return null;
		}
	}
	
	/**
	 * The whole font file is loaded into memory and handed to the PDF font with default line
	 * breaking.
	 */
	public static OpenTypeFont getFontForPDF(String fontName)
	{
		return new OpenTypeFont(getFontBytes(fontName), LineBreaker.getDefault());
	}
}
