/*
 * Copies a bundled executable from the mac/ or win32/ resource folder, chosen by operating system,
 * into a temporary file and returns that file. m_hmLoadedBinaries caches the file, so a later call
 * for the same Application returns it without copying again. The file is deleted when the JVM
 * exits, and on macOS it is made executable with chmod 755.
 */
package com.raldavel.resources;

import com.raldavel.util.Log;
import com.raldavel.util.OSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Methods for extracting bundled binaries from resources.
 */
public class Binaries
{
	public enum Application{ }
	
	private static HashMap<Application, String> m_hmBinaries = new HashMap<Application, String>();
	private static HashMap<Application, File> m_hmLoadedBinaries = new HashMap<Application, File>();

	public static File extractBinary(Application app) throws IOException
	{
		if(m_hmLoadedBinaries.containsKey(app))
			return m_hmLoadedBinaries.get(app);
		String appName = m_hmBinaries.get(app);
		String fullResourceName = (OSUtils.isMacOS() ? "mac/" : "win32/") + appName;
		InputStream in = Binaries.class.getResourceAsStream(fullResourceName);
		// The resource name is used as the temp file suffix, so the file keeps its extension.
		File tmp = File.createTempFile("bkin_", appName);
		FileOutputStream fout = new FileOutputStream(tmp);
		byte[] data = new byte[8192];
		int len;
		while((len=in.read(data)) != -1) {
			fout.write(data, 0, len);
		}
		in.close();
		fout.close();
		m_hmLoadedBinaries.put(app, tmp);
		tmp.deleteOnExit();
		if(OSUtils.isMacOS())
		{
			// Make the extracted binary executable.
			Process p = Runtime.getRuntime().exec(new String[] {"chmod", "755", tmp.getAbsolutePath()});
			try {
				p.waitFor();
			}
			catch (Exception ex)
			{
				Log.get().error("Error loading: " + app.name(), ex);
			}
		}
		return tmp;
	}
}
