package com.raldavel.gui.report;

import com.raldavel.util.Log;
import com.sun.pdfview.Flag;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPrintPage;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.print.PrintService;

import org.monte.media.image.Images;

public class PDFImageProcessorPython implements ImageObserver
{
	/**
	 * Rendered previews are 1.5 times the page size in each direction; a page 612 units wide gives
	 * a 918 pixel wide image.
	 */
	private static final double SCALE = 1.5;

	private PDFPage   m_page;
	
	private Flag      m_flag = new Flag();
	
	private String    m_error = "";
	
	private PDFFile   m_file;
	private File      m_tmpImage;
	
	public synchronized void setFile(String filepath)
	{
		setFile(new File(filepath));
	}
	
	/**
	 * Returns the message from the most recent failing call, or an empty string if none has failed
	 * yet.
	 */
	public String checkForErrors()
	{
		return m_error;
	}
	
	/**
	 * Loads the PDF file and its first page.
	 *    
	 * @param file
	 */
	private synchronized void setFile( File file )
	{
		// The checks run in this order and each failure returns early, leaving any previously
		// loaded file and page in place. Only the file name's extension is checked here, not its
		// contents.
		if( !file.exists() )
		{
			Log.get().error("Provided PDF file did not exist: "+file.getAbsolutePath());
			m_error = "File not found: "+file.getAbsolutePath();
			return;
		}
		else if(!Files.isReadable(file.toPath()))
		{
			Log.get().error("Provided PDF file was not readable: "+file.getAbsolutePath());
			m_error = "File is not accessible: "+file.getAbsolutePath();
			return;
		}
		else if(!file.getName().toLowerCase().endsWith(".pdf"))
		{
			Log.get().error("Provided PDF file was not a valid PDF file: "+file.getAbsolutePath());
			m_error = "File is not a valid PDF file: "+file.getAbsolutePath();
			return;
		}
		
		// set up the PDF reading
		byte[] data = new byte[(int)file.length()];
		try(FileInputStream in = new FileInputStream(file))
		{
			// A single read is used; a short read is only logged, and parsing still goes ahead on
			// the partly filled buffer.
			int len = in.read(data);
			if(len != data.length)
			{
				Log.get().warn("Expected read length does not equal read length: "+len+"!="+data.length);
			}
			m_file = new PDFFile(ByteBuffer.wrap(data));
			m_page = m_file.getPage(0, true);
		}
		catch(Exception ex)
		{
			Log.get().error("There was an error generating the PDF Preview:\n"+ex.getMessage());
			m_error = "There was an error generating the PDF Preview.";
		}
	}
	

	public synchronized void printPDF(String printerName, int copies)
	{
		// Does nothing if no PDF has been loaded.
		if(m_file == null)
			return;
		
		PDFPrintPage pages = new PDFPrintPage(m_file);
		PrinterJob pjob = PrinterJob.getPrinterJob();
		
		//find correct printer
		PrintService services[] = PrinterJob.lookupPrintServices();
		PrintService selectedPrinter = null;
		// If several services share the name, the last one found is used; if none match, the job
		// keeps its default service.
		for( PrintService s : services )
		{
			if( s.getName().equals(printerName) )
			{
				selectedPrinter = s;
			}
		}
		
		if( selectedPrinter != null)
		{
			try
			{
				pjob.setPrintService(selectedPrinter);
			}
			catch( PrinterException e )
			{
				Log.get().warn("Unable to locate the chosen printer: "+ selectedPrinter.getName()+"\tUsing default printer: "+pjob.getPrintService().getName());
				m_error = "Unable to locate the chosen printer: "+selectedPrinter.getName();
				return;
			}
		}	
	
		//set copies of report
		pjob.setCopies(copies);
		
		//set up page format info
		PageFormat pfDefault = PrinterJob.getPrinterJob().defaultPage();
		// A new Paper with its imageable area set to the whole sheet asks for no margins;
		// validatePage may then shrink this to what the printer allows.
		Paper defaultPaper = new Paper();
		defaultPaper.setImageableArea(0,0,defaultPaper.getWidth(),defaultPaper.getHeight());
		pfDefault.setPaper(defaultPaper);
		pjob.setJobName("Dexterit-E Report");
		
		pfDefault = pjob.validatePage(pfDefault);
		Book book = new Book();
		// Every page of the file is printed with the same page format.
		book.append(pages, pfDefault, m_file.getNumPages());
		pjob.setPageable(book);
		
		try
		{
			pjob.print();
		}
		catch(PrinterException exc)
		{
			Log.get().error("Unable to print report: "+exc.getMessage());
			m_error = "Unable to print report: "+exc.getMessage();
		}
	}
	
	/**
	 * Renders the first page as PNG bytes.
	 * @return the PNG bytes, or null on error
	 */
	private synchronized byte[] getImageBytes()
	{
		if( m_page == null )
		{
			Log.get().error("No PDF page is loaded to generate an image from");
			m_error = "There was an error generating the PDF Preview.";
			return null;
		}
		
		// generate the image; the flag is cleared first, so that the wait below is for this image
		// and not one drawn before (a finished image reports itself as soon as it is asked for)
		m_flag.clear();
		Image image = m_page.getImage((int) ( m_page.getWidth() * SCALE ), 
	               (int) ( m_page.getHeight() * SCALE ), null, this );
		
		// wait on image to be correctly created
		m_flag.waitForFlag();
		
		byte[] ret = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// convert Image to a BufferedImage
		BufferedImage bufferedImage = Images.toBufferedImage(image);
		
		try
		{
			ImageIO.write( bufferedImage, "png", baos );
			ret = baos.toByteArray();
		}
		catch( IOException ex )
		{
			Log.get().error("There was an error getting image bytes:\n"+ex.getMessage());
			m_error = "There was an error generating the PDF Preview.";
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Writes the page image to a temporary file.
	 * @return the path of the temporary image, or an empty string on error
	 */
	public synchronized String getImageTempFilePath( )
	{
		// outputToFile clears m_tmpImage first, so an earlier path is never returned after a
		// failed write.
		outputToFile();	
		if( m_tmpImage == null )
		{
			m_error = "Image file was unable to generate.";
			Log.get().error("Image file was generated and returned null");
			return "";
		}
		return m_tmpImage.getAbsolutePath();
	}
	
	/**
	 * Writes the page image to a temporary PNG file.
	 */
	private synchronized void outputToFile( )
	{
		m_tmpImage = null;
		
		// write to temp location
		try
		{
			// Creates the file in the default temporary directory with a generated name ending in
			// ".png".
			Path tmp = Files.createTempFile(null,".png");
			
			// generate the image
			try
			{
				byte[] arr = getImageBytes();
				if( arr == null )
					return;
				
				try(FileOutputStream fos = new FileOutputStream(tmp.toFile()))
				{
					fos.write(arr);
				}
			}
			catch( IOException e )
			{
				m_error = "Unable to write image to file.";
				Log.get().error("Image file was generated and returned null");
				return;
			}
			
			// store the generated image
			m_tmpImage = tmp.toFile();
		}
		catch( IOException e )
		{
			m_error = "Image file was unable to generate.";
			Log.get().error("Image file was generated and returned null");
		}
	}
	
	
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height)
	{
		boolean retVal = true;

		// Returning false tells the image producer that no more updates are needed, once loading
		// has finished or failed.
		if( ( infoflags & (ABORT|ALLBITS|ERROR) ) != 0 ) 
		{
			retVal = false;
			m_flag.set();
		}

		return retVal;
	}
}
