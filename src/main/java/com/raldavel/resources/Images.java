package com.raldavel.resources;

import com.raldavel.util.ImageUtils;
import com.raldavel.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Methods and constants for accessing images/icons from resources.
 */
public class Images
{
	/**
	 * Keys for all of the images in this class.
	 */
	public static final String CAMERA = "photo_camera.png";
	/**
	 * Each constant is a file name resolved under "images/" next to this class.
	 */
	public static final String MOVIE = "film.png";
	public static final String RULER = "ruler.png";
	public static final String RULER_DELETE = "ruler_delete.png";
	public static final String PATH = "hand_path.png";
	public static final String SHOW_LINKS = "show_links.png";
	public static final String SHOW_BACKGROUND = "show_background.png";
	public static final String SHOW_PERSON = "person.png";
	public static final String GAZE_FEEDBACK = "gaze_feedback.png";
	public static final String TARGET_TABLE = "target_table.png";
	public static final String BKIN_SMALL_ICON = "bkin16x16.png";
	public static final String BKIN_LARGE_ICON = "BKIN_logo_medium.png";
	public static final String PDF_SMALL_ICON = "pdficon_small.png";
	public static final String UNKNOWN_ICON = "unknown_zip.png";
	public static final String DELETE_ICON = "delete.png";
	public static final String CLEAR_FORMULA = "clear_formula.png";
	public static final String ADD_MACRO = "add_macro.png";
	public static final String DELETE_MACRO = "delete_macro.png";
	public static final String TEST_CHANNEL = "test_channel.png";
	public static final String ADD_CHANNEL = "add_channel.png";
	public static final String SAVE = "save.png";
	public static final String PRINT = "printer.png";
	public static final String REPORT_HEADER = "banner.jpg";
	public static final String REPORT_FOOTER = "footer.jpg";
	public static final String OPACITY = "opacity.png";
	public static final String CENTER_OF_PRESSURE = "footprint.png";
	public static final String ARROW_UP = "arrow_up.png";
	public static final String ARROW_DOWN = "arrow_down.png";
	public static final String REPORT = "report.png";
	public static final String PROTOCOL = "protocol.png";
	public static final String SEARCH = "search.png";
	/**
	 * Returns a byte[] representation of a given image.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @return the given image as a byte[].
	 */
	public static byte[] getImageBytes(String strName)
	{
		// Same chunked copy as the font loader. An IOException midway is logged and leaves a
		// partial byte array.
		InputStream inputStream = getImageStream(strName);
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
			closeStream(inputStream);
		}

		return bis.toByteArray();
	}

	/**
	 * Closes a given stream, ignoring a null stream and any error on close.
	 */
	private static void closeStream(InputStream inputStream)
	{
		if (inputStream == null)
			return;
		try
		{
			inputStream.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Returns an InputStream from a given image.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @return an InputStream from a given image (or null if that image can't be
	 *         found/loaded).
	 */
	public static InputStream getImageStream(String strName)
	{
		// getResourceAsStream returns null for a name that is not bundled; the catch only covers
		// other failures.
		try
		{
			return Images.class.getResourceAsStream("images/" + strName);
		}
		catch (Exception ex)
		{
			Log.get().error("Error loading image: " + strName, ex);
			return null;
		}
	}

	/**
	 * Loads a given BufferedImage from file.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @return the given BufferedImage (or null if that image can't be loaded).
	 */
	public static BufferedImage loadImage(String strName)
	{
		// ImageIO.read rejects a null stream with an exception, so a missing resource ends in the
		// catch and returns null. It also returns null when no reader understands the file.
		InputStream inputStream = null;
		try
		{
			inputStream = Images.class.getResourceAsStream("images/" + strName);
			return ImageIO.read(inputStream);
		}
		catch (Exception ex)
		{
			Log.get().error("Error loading image: " + strName, ex);
			return null;
		}
		finally
		{
			closeStream(inputStream);
		}
	}

	/**
	 * Loads a given BufferedImage from file, and then clears a specific color.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @param clearColor
	 *            the color to clear.
	 * @return the given image with that color cleared (or null if that image
	 *         can't be loaded).
	 */
	public static BufferedImage loadImage(String strName, int clearColor)
	{
		InputStream inputStream = null;
		try
		{
			// clearColor is passed unchanged to ImageUtils.clearAlpha after decoding. A decode
			// failure skips it and returns null.
			inputStream = Images.class.getResourceAsStream("images/" + strName);
			BufferedImage bi = ImageIO.read(inputStream);
			return ImageUtils.clearAlpha(bi, clearColor);
		}
		catch (Exception ex)
		{
			Log.get().error("Error loading image: " + strName, ex);
			return null;
		}
		finally
		{
			closeStream(inputStream);
		}
	}

	/**
	 * Loads a given BufferedImage resource as an Icon.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @return the image as an Icon.
	 */
	public static Icon getIcon(String strName)
	{
		// A failed load hands null on to ImageIcon. The resource is read again on every call;
		// nothing is cached.
		return new ImageIcon(loadImage(strName));
	}

	/**
	 * Loads a given BufferedImage resource as an Icon with a specific color
	 * cleared.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @param clearColor
	 *            the color to clear.
	 * @return the image as an Icon.
	 */
	public static Icon getIcon(String strName, int clearColor)
	{
		// Same as getIcon(String), with clearColor applied before the icon is built.
		return new ImageIcon(loadImage(strName, clearColor));
	}

	/**
	 * Loads an image resource as an icon button.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @return the image as an icon button.
	 */
	public static JButton getIconButton(String strName)
	{
		// Each call builds a new button with a freshly loaded icon.
		return new JButton(getIcon(strName));
	}

	/**
	 * Loads an image resource as an icon button, with a specific color cleared.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @param clearColor
	 *            the color to clear.
	 * @return the image as an icon button.
	 */
	public static JButton getIconButton(String strName, int clearColor)
	{
		// Each call builds a new button with a freshly loaded icon that has clearColor applied.
		return new JButton(getIcon(strName, clearColor));
	}

	/**
	 * Loads an image resource as an icon toggle button.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @return the image as an icon toggle button.
	 */
	public static JToggleButton getIconToggleButton(String strName)
	{
		// Each call builds a new toggle button with a freshly loaded icon.
		return new JToggleButton(getIcon(strName));
	}

	/**
	 * Loads an image resource as an icon toggle button, with a specific color
	 * cleared.
	 * 
	 * @param strName
	 *            the name of the image.
	 * @param clearColor
	 *            the color to clear.
	 * @return the image as an icon toggle button.
	 */
	public static JToggleButton getIconToggleButton(String strName, int clearColor)
	{
		// Each call builds a new toggle button with a freshly loaded icon that has clearColor
		// applied.
		return new JToggleButton(getIcon(strName, clearColor));
	}
}
