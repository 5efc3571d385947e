/*
 * Chooses and validates the folder that holds the disk database, then hands it to the Database as
 * a DiskConfigurationData. The root comes from the saved Database_Location setting, a folder
 * picker, or a default under the user's home. A folder is accepted only when isValid passes.
 * configureDefault is the only method here that writes the setting, and it does so only after
 * falling back.
 */
package com.raldavel.database.impl;

import com.raldavel.database.ConfigurationData;
import com.raldavel.database.Database;
import com.raldavel.database.DatabaseConfigurer;
import com.raldavel.resources.Strings;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

class DiskConfigurer implements DatabaseConfigurer
{
	private Database m_database;
	private File m_root;
	
	DiskConfigurer(Database db) {
		this.m_database = db;
		if (Settings.hasSetting(SettingName.Database_Location))
			m_root = new File(Settings.get(SettingName.Database_Location));
	}
	
	DiskConfigurer(Database db, File root) {
		this.m_database = db;
		this.m_root = root;
	}

	@Override
	public boolean configure(JDialog parent) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
		// With a null root the chooser opens in the user's default directory.
		chooser.setCurrentDirectory(m_root);
		
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
		{
			File chosen = chooser.getSelectedFile();
			DiskConfigurationData dc = new DiskConfigurationData(chosen);
			// An invalid pick returns false silently, unlike the JFrame variant, which shows an
			// error.
			if (dc.isValid()) {
				this.m_root = chosen;
				m_database.configure(dc);
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void configureDefault() {
		
		if (Settings.hasSetting(SettingName.Database_Location))
			m_root = new File(Settings.get(SettingName.Database_Location));
		DiskConfigurationData dc = new DiskConfigurationData(m_root);

		// This branch is also taken when no setting exists, since a null folder is invalid.
		if (!dc.isValid())
		{
			m_root = defaultRoot();
			if (!m_root.exists()) {
				try {
					// A failed mkdirs is not reported; the isValid loop below catches a folder
					// that was not created.
					m_root.mkdirs();
				} catch (Exception e) {
				}
			}
			
			dc = new DiskConfigurationData(m_root);
			// Repeats until a valid folder is chosen; cancelling the chooser ends the process with
			// status -1.
			while (!dc.isValid())
			{
				Strings.showErrorMsg(null, "database.invalid");
				
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
				
				if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
				{
						m_root = chooser.getSelectedFile();
						dc = new DiskConfigurationData(m_root);
				} else {
					System.exit(-1);
				}
			}
		
			// The setting is written only after a fallback, so a valid stored location is never
			// rewritten here.
			Settings.set(SettingName.Database_Location, m_root.getAbsolutePath());
			Settings.write();
		}
		
		m_database.configure(new DiskConfigurationData(m_root));
	}

	// Configures only temporarily unless bUpdateSettings is set.
	@Override
	public boolean configure(File newRoot, boolean bUpdateSettings) {
		DiskConfigurationData dc = new DiskConfigurationData(newRoot);
		if (dc.isValid()) {
			m_root = newRoot;
			if (bUpdateSettings) {
				m_database.configure(dc);
			}
			else {
				m_database.temporaryConfigure(dc);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean configure(JFrame parent) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
		chooser.setCurrentDirectory(m_root);
		
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
		{
			File chosen = chooser.getSelectedFile();
			DiskConfigurationData dc = new DiskConfigurationData(chosen);
			if (dc.isValid()) {
				this.m_root = chosen;
				m_database.configure(dc);
				return true;
			} else {
				Strings.showErrorMsg(parent, "database.invalid");
			}
		}
		
		return false;
	}

	@Override
	public ConfigurationData getCurrentConfiguration() {
		return new DiskConfigurationData(m_root);
	}
	
	@Override
	public ConfigurationData createConfigFromSerialized(String strData) {
		return new DiskConfigurationData(strData);
	}
	
	public File getRoot() {
		return m_root;
	}

	/**
	 * The folder under the user's home used when no valid location is stored.
	 */
	static File defaultRoot() {
		String path = System.getProperty("user.home");
		// The fixed subpath is appended with a forward slash; for example, a home of /home/u gives
		// a folder under /home/u/My Documents.
		return new File(path + "/My Documents/BKIN Dexterit-E Data");
	}
}
