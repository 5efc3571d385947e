package com.raldavel.resources;

import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;
import com.raldavel.util.resources.Version;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Methods and constants for loading internationalization strings.
 */
public class Strings
{
	/**
	 * RESTART_TO_TEST is what gets stored to request testing. It turns into TESTING for the next
	 * start only.
	 */
	public static enum TestingMode
	{
		NOT_TESTING, RESTART_TO_TEST, TESTING
	}

	/* The resource bundle. */
	private static ResourceBundle m_res;

	private static TestingMode m_testingMode;
	/**
	 * Loads the Messages bundle, falling back to the base bundle if the default-locale lookup
	 * fails.
	 */
	static
	{
		try
		{
			// Try to get the string keys for the default locale.
			m_res = ResourceBundle.getBundle("com.raldavel.resources.strings.Messages", Locale.getDefault());
		}
		catch (Exception ex)
		{
			try
			{
				// If that fails, use the base bundle.
				m_res = ResourceBundle.getBundle("com.raldavel.resources.strings.Messages");
			}
			catch (Exception ex2)
			{
				Log.get().error("Error loading Strings.", ex2);
			}
		}
		
		// A requested testing mode applies to the next start only; the stored setting is reset.
		m_testingMode = Settings.getEnum(SettingName.Language_Testing, TestingMode.NOT_TESTING);
		// The reset is written back before the mode is mapped, so a stored request can affect at
		// most one start.
		if (m_testingMode != TestingMode.NOT_TESTING)
		{
			Settings.set(SettingName.Language_Testing, TestingMode.NOT_TESTING);
			Settings.write();
		}
		// A stored TESTING means the testing start has already happened, so this run goes back to
		// normal strings.
		if (m_testingMode == TestingMode.RESTART_TO_TEST)
			m_testingMode = TestingMode.TESTING;
		else if (m_testingMode == TestingMode.TESTING)
			m_testingMode = TestingMode.NOT_TESTING;
	}

	/**
	 * Returns the application name, optionally followed by the version, and
	 * marked if this is a beta.
	 * 
	 * @param bWithVersion
	 *            whether to append the version.
	 * @return the application name.
	 */
	public static String getApplicationName(boolean bWithVersion)
	{
		// The " - BETA" suffix is added even when bWithVersion is false.
		String ret = Version.NAME;
		if (bWithVersion)
			ret += " " + Version.getFullVersionString();
		if (Version.isBeta())
			ret += " - BETA";
		return ret;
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
		// In testing mode the real string is still looked up for its length, so an unknown key
		// throws either way.
		if (m_testingMode == TestingMode.TESTING)
			return generateGarbageString(id);
		else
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
		// Testing mode is ignored here; only the real bundle is checked.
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
		return getString(id, new Object[]
		{ arg });
	}

	/**
	 * Returns the String for a given key, formatted with
	 * {@link String#format(String, Object...)} using the given parameters.
	 * 
	 * @param id
	 *            the id of the string.
	 * @param args
	 *            the format arguments.
	 * @return the formatted String.
	 */
	public static String format(String id, Object... args)
	{
		// This uses String.format placeholders such as %s, unlike getString(id, args), which uses
		// {0}. A key's text must suit the method that reads it. Testing-mode digits contain no %,
		// so the args are dropped.
		return String.format(getString(id), args);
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
		// The testing-mode text has no placeholders, so args never appear in it. Its length
		// matches the raw pattern, not the formatted result.
		String resString;
		if (m_testingMode == TestingMode.TESTING)
			resString = generateGarbageString(id);
		else
			resString = m_res.getString(id);

		// Locale before pattern, for the same subformat reason as in ReportStrings.
		MessageFormat formatter = new MessageFormat("");
		formatter.setLocale(Locale.getDefault());

		formatter.applyPattern(resString);
		return formatter.format(args);
	}

	/**
	 * A convenience method converting the given params into an array of Objects
	 * and then delegating the call to {@link #getString(String, Object[])}.
	 * 
	 * @param id
	 *            the id of the string.
	 * @param args
	 *            the arguments to replace the "{0}, {1}, ..., {n-1}" in the
	 *            string, with n being the number of objects in args.
	 * @return the String, with the contents of the args objects placed.
	 */
	public static String getString(String id, String... args)
	{
		// The cast selects the Object[] overload. Without it, a String[] argument would resolve
		// back to this varargs method and recurse.
		return getString(id, (Object[]) args);
	}

	/**
	 * Shows an error dialog with a specific string inside.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 */
	public static void showErrorMsg(Component parent, String id)
	{
		// Every dialog here takes its title from the "error_title" or "info_title" key.
		JOptionPane.showMessageDialog(parent, getString(id), getString("error_title"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows an error dialog with a specific string inside. Any instances of
	 * "{0}" in the string will be replaced by the given parameter.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param arg
	 *            the argument to replace "{0}" with, will be a String or Object.
	 */
	public static void showErrorMsg(Component parent, String id, Object arg)
	{
		JOptionPane.showMessageDialog(parent, getString(id, arg), getString("error_title"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows an error dialog with a specific string inside. Any instances of
	 * "{0}", "{1}", etc. will be replaced by the given respective parameters.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param args
	 *            the arguments to replace the "{0}, {1}, ..., {n-1}" in the
	 *            string, with n being the number of objects in args.
	 */
	public static void showErrorMsg(Component parent, String id, Object[] args)
	{
		JOptionPane.showMessageDialog(parent, getString(id, args), getString("error_title"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows an info dialog with a specific string inside.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 */
	public static void showInfoMsg(Component parent, String id)
	{
		JOptionPane.showMessageDialog(parent, getString(id), getString("info_title"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Shows an info dialog with a specific string inside. Do not use for i18n
	 * messages.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param msg
	 *            the string to display.
	 */
	public static void showInfoMsgNoTranslate(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, getString("info_title"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows an error dialog with a specific string inside. Do not use for i18n
	 * messages.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param msg
	 *            the string to display.
	 */
	public static void showErrorMsgNoTranslate(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, getString("error_title"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Shows a warning dialog with a specific string inside. Do not use for i18n
	 * messages.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param msg
	 *            the string to display.
	 */
	public static void showWarningMsgNoTranslate(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, getString("info_title"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows an info dialog with a specific string inside. Any instances of
	 * "{0}", "{1}", etc. will be replaced by the given respective parameters.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param args
	 *            the arguments to replace the "{0}, {1}, ..., {n-1}" in the
	 *            string, with n being the number of objects in args.
	 */
	public static void showInfoMsg(Component parent, String id, Object[] args)
	{
		JOptionPane.showMessageDialog(parent, getString(id, args), getString("info_title"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows an info dialog with a specific string inside. Any instances of
	 * "{0}" in the string will be replaced by the given parameter.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param arg
	 *            the argument to replace "{0}" with, will be a String or Object.
	 */
	public static void showInfoMsg(Component parent, String id, Object arg)
	{
		JOptionPane.showMessageDialog(parent, getString(id, arg), getString("info_title"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows a warning dialog with a specific string inside. Any instances of
	 * "{0}" in the string will be replaced by the given parameter.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param arg
	 *            the argument to replace "{0}" with, will be a String or Object.
	 */
	public static void showWarningMsg(Component parent, String id, Object arg)
	{
		JOptionPane.showMessageDialog(parent, getString(id, arg), getString("info_title"),
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows a yes/no dialog with a specific string inside.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 */
	public static boolean showYesNoMsg(Component parent, String id)
	{
		// OK_OPTION and YES_OPTION share the value 0. Only Yes returns true; No and closing the
		// dialog return false.
		int response = JOptionPane.showConfirmDialog(parent, getString(id), getString("info_title"),
				JOptionPane.YES_NO_OPTION);
		return response == JOptionPane.OK_OPTION;
	}

	/**
	 * Shows a yes/no dialog with a specific string inside. Any instances of
	 * "{0}" will be replaced by the given parameter.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param arg
	 *            the argument to replace "{0}" with, will be a String or Object.
	 */
	public static boolean showYesNoMsg(Component parent, String id, Object arg)
	{
		int response = JOptionPane.showConfirmDialog(parent, getString(id, arg), getString("info_title"),
				JOptionPane.YES_NO_OPTION);
		return response == JOptionPane.OK_OPTION;
	}

	/**
	 * Shows a yes/no warning dialog with a specific string inside. Any
	 * instances of "{0}" will be replaced by the given parameter.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param arg
	 *            the argument to replace "{0}" with, will be a String or Object.
	 */
	public static boolean showYesNoWarning(Component parent, String id, Object arg)
	{
		int response = JOptionPane.showConfirmDialog(parent, getString(id, arg), getString("info_title"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return response == JOptionPane.OK_OPTION;
	}

	/**
	 * Shows a yes/no dialog with a specific string inside. In this case the
	 * string is NOT looked up in the resources, it displays the string as
	 * passed in.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param msg
	 *            the string to display.
	 */
	public static boolean showYesNoMsgNoTranslation(Component parent, String msg)
	{
		int response = JOptionPane.showConfirmDialog(parent, msg, getString("info_title"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		return response == JOptionPane.OK_OPTION;
	}

	/**
	 * Shows a yes/no dialog with a specific string inside. Any instances of
	 * "{0}", "{1}", etc. will be replaced by the given respective parameters.
	 * 
	 * @param parent
	 *            the parent component.
	 * @param id
	 *            the id of the string to display.
	 * @param arg
	 *            the arguments to replace the "{0}, {1}, ..., {n-1}" in the
	 *            string, with n being the number of objects in arg.
	 */
	public static boolean showYesNoMsg(Component parent, String id, Object[] arg)
	{
		int response = JOptionPane.showConfirmDialog(parent, getString(id, arg), getString("info_title"),
				JOptionPane.YES_NO_OPTION);
		return response == JOptionPane.OK_OPTION;
	}

	/**
	 * Generates "garbage" strings of the same length as the real strings, for
	 * testing internationalization.
	 * 
	 * @param id
	 *            the id of the string to create the garbage for.
	 * @return a String of garbage.
	 */
	private static String generateGarbageString(String id)
	{
		// Produces one random decimal digit per character of the real string. For example, a
		// 4-character text becomes something like "8302", and the digits differ on every call.
		StringBuilder sb = new StringBuilder();
		Random r = new Random();
		for (int x = 0; x < m_res.getString(id).length(); x++)
			sb.append(r.nextInt(10));
		return sb.toString();
	}

	/**
	 * Joins a list of Strings, one per line, and places the result into the
	 * String for a given key.
	 * 
	 * @param stringList
	 *            the strings to list.
	 * @param id
	 *            the id of the string to place the list in.
	 * @return the message, or an empty String if the list is empty.
	 */
	public static String getListMessage(ArrayList<String> stringList, String id)
	{
		// An empty list returns "" without looking up the key.
		if (stringList.size() == 0)
			return "";
		StringBuilder bob = new StringBuilder("");
		// Every item is followed by a newline, including the last. For example, ["a","b"] becomes
		// "a\nb\n" and is placed into {0}.
		for (String s : stringList)
			bob.append(s).append("\n");
		return getString(id, bob.toString());
	}
}
