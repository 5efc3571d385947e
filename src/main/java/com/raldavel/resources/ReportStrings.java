package com.raldavel.resources;

import com.raldavel.util.Log;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Methods and constants for loading internationalization strings.
 */
public class ReportStrings
{
	/* The resource bundle. */
	private static ResourceBundle m_res;
	/**
	 * If both lookups fail, m_res stays null and every getter below throws a NullPointerException.
	 */
	static
	{
		try
		{
			// Try to get the string keys for the default locale.
			m_res = ResourceBundle.getBundle("com.raldavel.resources.strings.ReportStrings", Locale.getDefault());
		}
		catch (Exception ex)
		{
			try
			{
				// If that fails, use the base bundle.
				m_res = ResourceBundle.getBundle("com.raldavel.resources.strings.ReportStrings");
			}
			catch (Exception ex2)
			{
				Log.get().error("Error loading report strings.", ex2);
			}
		}
	}

	/**
	 * Returns the String for a given key.
	 * 
	 * @param id
	 *            the key/id of the string.
	 * @return the String for a given key.
	 */
	public static String getString(String id)
	{
		// An unknown key throws MissingResourceException.
		return m_res.getString(id);
	}

	/**
	 * Returns true if a given key exists in the string resources.
	 * 
	 * @param id
	 *            the id of the string.
	 * @return true if that string exists.
	 */
	public static boolean hasString(String id)
	{
		return m_res.containsKey(id);
	}

	/**
	 * Returns the String for a given key. Any instances of "{0}" in the string
	 * will be replaced by the given parameter.
	 * 
	 * @param id
	 *            the id of the string.
	 * @param arg
	 *            the argument to replace "{0}" with, will be a String or Object.
	 * @return the String, with the contents of arg placed.
	 */
	public static String getString(String id, Object arg)
	{
		// Wrapping the argument fills only {0}.
		return getString(id, new Object[]
		{ arg });
	}

	/**
	 * Returns the String for a given key. Any instances of "{0}", "{1}", etc.
	 * will be replaced by the given respective parameters. This function's main
	 * use is when the number of parameters is unknown.
	 * 
	 * @param id
	 *            the id of the string.
	 * @param args
	 *            the arguments to replace the "{0}, {1}, ..., {n-1}" in the
	 *            string, with n being the number of objects in args.
	 * @return the String, with the contents of the args objects placed.
	 */
	public static String getString(String id, Object[] args)
	{
		// The locale is set before the pattern is applied, because MessageFormat creates its
		// number and date subformats at applyPattern time. For example, "{0} of {1}" with 3 and 5
		// gives "3 of 5". A single quote in the pattern acts as an escape character.
		MessageFormat formatter = new MessageFormat("");
		formatter.setLocale(Locale.getDefault());

		formatter.applyPattern(m_res.getString(id));
		return formatter.format(args);
	}

}
