/*
 * Wraps a folder as a database configuration. Its serialized form is the absolute path and its
 * menu label is the folder's last name component.
 */
package com.raldavel.database.impl;

import com.raldavel.database.ConfigurationData;

import java.io.File;
import java.nio.file.Files;

/**
 *  Class for going and coming from disk
 */
class DiskConfigurationData implements ConfigurationData
{
	private File m_folder = null;
	
	DiskConfigurationData(String strFolder) {
		this(new File(strFolder));
	}
	
	DiskConfigurationData(File folder) {
		this.m_folder = folder;
	}

	@Override
	public String getMenuName() {
		return this.m_folder.getName();
	}

	@Override
	public String getInfoToSerialize() {
		return this.m_folder.getAbsolutePath();
	}

	@Override
	public boolean isValid() {
		// A null folder is invalid; otherwise it must exist and be both readable and writable.
		return this.m_folder == null ? false : this.m_folder.exists() && 
				Files.isReadable(this.m_folder.toPath()) &&
				Files.isWritable(this.m_folder.toPath());
	}
	
	File getFolder() {
		return this.m_folder;
	}
}
