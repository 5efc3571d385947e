package com.raldavel.util.resources;

import com.raldavel.util.Log;

import java.util.ResourceBundle;

/**
 * Values are read at class load in textual order, static block first. If the bundle fails to load,
 * m_res is null and the field initializers throw, failing class initialization.
 */
public class Version
{
	/**
	 * resources
	 */
	private static ResourceBundle m_res;
	
	// start up code
	static
	{
		try
		{
			m_res = ResourceBundle.getBundle("com.raldavel.util.resources.version");
		}
		catch (Exception x2)
		{
			Log.get().error("Error loading version info.", x2);
		}
	}

	public static final String NAME = m_res.getString("product.name");
	
	/**
	 * Major Version Number.
	 */
	public static final int MAJOR_VERSION = Integer.parseInt(m_res.getString("major"));
	
	/**
	 * Minor Version Number.
	 */
	public static final int MINOR_VERSION = Integer.parseInt(m_res.getString("minor"));
	
	/**
	 * Revision Number.
	 */
	public static final int REVISION = Integer.parseInt(m_res.getString("revision"));
	
	/**
	 * Returns version string.
	 */
	public static String getVersionString()
	{
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION;
	}
	
	/**
	 * Returns the full version string.
	 */
	public static String getFullVersionString()
	{
		return getVersionString() + "-" + m_res.getString("svn_version");
	}
	
	/**
	 * Returns the last build date.
	 */
	public static String getBuildDate()
	{
		return m_res.getString("build_date");
	}
	
	/**
	 * Returns true if this is a beta program.
	 */
	public static boolean isBeta()
	{
		// Only the exact lowercase "true" marks a beta.
		return m_res.getString("beta").equals("true");
	}
	
	/**
	 * Returns the analysis version string.
	 */
	public static String getAnalysisVersion()
	{
		return m_res.getString("dex.analysis.version");
	}
	
	/**
	 * Returns the analysis version as a float to compare against 
	 */
	public static float getAnalysisVersionAsFloat()
	{
		// Drops the last dot-separated part, e.g. "3.5.2" becomes 3.5. A value without a dot makes
		// lastIndexOf return -1, and substring then throws.
		String aVer = getAnalysisVersion();

		// cut off everything after the last "."
		aVer = aVer.substring(0, aVer.lastIndexOf("."));
		
		return Float.parseFloat(aVer);
	}
}
