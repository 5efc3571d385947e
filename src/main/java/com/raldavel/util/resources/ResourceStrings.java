package com.raldavel.util.resources;

import com.raldavel.resources.Strings;
import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Looks up strings from the loaded bundle. In testing mode every lookup instead returns random
 * digits with the same length as the real string.
 */
public class ResourceStrings
{
	public enum TestingMode { NOT_TESTING, RESTART_TO_TEST, TESTING };
		
	/**
	 * resources
	 */
	private static ResourceBundle m_res;
	private static TestingMode m_testingMode;
	
	// start up code
	static
	{
		try
		{
			m_res = ResourceBundle.getBundle("com.raldavel.util.resources.strings.util_strings", 
				Locale.getDefault());
		}
		catch (Exception x)
		{
			// If the localized bundle fails to load, a second bundle is tried. If both fail, m_res
			// stays null and every later lookup throws NullPointerException.
			try
			{
				// this is a fallback to the original bundle
				m_res = ResourceBundle.getBundle("com.raldavel.resources.strings.Messages");
			}
			catch (Exception x2)
			{
				Log.get().error("Error loading Strings.", x2);
			}
		}
		
		// check for a testing mode
		m_testingMode = Settings.getEnum(SettingName.Language_Testing, TestingMode.NOT_TESTING);
		// The stored setting is reset at once, so a testing mode lasts for at most one launch.
		if (m_testingMode != TestingMode.NOT_TESTING)
		{
			// fail safe - make sure that the next load of Settings isn't set to stay in this mode
			Settings.set(SettingName.Language_Testing, Strings.TestingMode.NOT_TESTING);
			Settings.write();
		}
		
		// A stored RESTART_TO_TEST makes this run a testing run. A stored TESTING means the last
		// run already tested, so this run does not.
		if (m_testingMode == TestingMode.RESTART_TO_TEST)
			m_testingMode = TestingMode.TESTING;
		else if (m_testingMode == TestingMode.TESTING)
			m_testingMode = TestingMode.NOT_TESTING;
	}
		
	/**
	 * Returns the name of the application
	 */
	public static String getApplicationName(boolean bWithVersion)
	{
		String ret = Version.NAME;
		if (bWithVersion)
			ret += " " + Version.getFullVersionString();
		
		if (Version.isBeta())
			ret += " - BETA";
		
		return ret;
	}
	
	/**
	 * Gets a string.  Doesn't have to be create a object array unlike the regular 
	 *  getString method.
	 */
	public static String getString(String id)
	{
		if (m_testingMode == TestingMode.TESTING)
			return generateGarbageString(id);  // ignore the passed in parameters, if any
		
		return m_res.getString(id);
	}
	
	/**
	 * Checks only the bundle and ignores testing mode.
	 */
	public static boolean hasString(String id)
	{
		return m_res.containsKey(id);
	}
	
	/**
	 * Gets a string.
	 */
	public static String getString(String id, Object arg)
	{
		return getString(id, new Object[] {arg});
	}
	
	/**
	 * A much simpler to use string substitution function.
	 */
	public static String format(String id, Object... args)
	{
		// Uses String.format, so the resource needs %s-style placeholders, unlike the
		// MessageFormat {0} placeholders that getString(id, args) expects.
		return String.format(getString(id), args);
	}
	
	/**
	 * Gets a string.
	 */
	public static String getString(String id, Object[] args)
	{
		String resString;
		
		if (m_testingMode == TestingMode.TESTING)
			resString = generateGarbageString(id);
		else
			resString = m_res.getString(id);
	    
	    // take advantage of MessageFormat here
	    MessageFormat formatter = new MessageFormat("");
	    formatter.setLocale(Locale.getDefault());
	    
	    // MessageFormat treats single quotes as escapes, so a literal apostrophe in the resource
	    // must be doubled. A testing-mode string has no placeholders, so the args are dropped.
	    formatter.applyPattern(resString);
	    return formatter.format(args);
	}
	
	/**
	 * Gets a string.
	 */
	public static String getString(String id, String...args)
	{
		// Without this cast the call would resolve back to this same method and recurse.
		return getString(id, (Object[])args);
	}
	
	/**
	 * Error utility.
	 */
	public static void showErrorMsg(Component parent, String id)
	{
		javax.swing.JOptionPane.showMessageDialog(parent,
			getString(id), getString("error_title"), 
			JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Error utility.
	 */
	public static void showErrorMsg(Component parent, String id, Object arg)
	{
		javax.swing.JOptionPane.showMessageDialog(parent,
			getString(id, arg), getString("error_title"), 
			JOptionPane.ERROR_MESSAGE);
	}
	
	public static void showErrorMsgNoTranslate(Component parent, String msg)
	{
		javax.swing.JOptionPane.showMessageDialog(parent,
			msg, getString("error_title"), 
			JOptionPane.ERROR_MESSAGE);
	}
	
	public static void showInfoMsg(Component parent, String id, Object arg)
	{
		javax.swing.JOptionPane.showMessageDialog(parent,
			getString(id, arg), getString("info_title"), 
			JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * generates garbage string for testing models
	 */
	private static String generateGarbageString(String id)
	{
		StringBuilder sb = new StringBuilder();
		Random r = new Random();
		
		// The real string sets the output length, so the id must still exist in the bundle. A
		// missing id throws MissingResourceException even in testing mode.
		for (int x = 0; x < m_res.getString(id).length(); x++)
		{
			sb.append(r.nextInt(10));
		}

		return sb.toString();
	}
}
