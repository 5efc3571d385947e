/*
 * Configures the SQL-backed database by handing most calls to a new DiskConfigurer built from the
 * same database and root folder. The SQL layer therefore reuses the disk dialogs, defaults and
 * serialized settings. Only the folder-based configure adds SQL work: it needs valid SQL and disk
 * configuration data at the current root and a successful disk move to the new root before it
 * applies the SQL data.
 */
package com.raldavel.database.impl;

import com.raldavel.database.ConfigurationData;
import com.raldavel.database.Database;
import com.raldavel.database.DatabaseConfigurer;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class SQLConfigurer implements DatabaseConfigurer {
	private Database m_database;
	private File m_root;

	/**
	 * Package-private, so only code in the impl package creates instances.
	 */
	SQLConfigurer(Database db, File root) {
		m_database = db;
		m_root = root;
	}

	@Override
	public boolean configure(JDialog parent) {
		DiskConfigurer dc = new DiskConfigurer(m_database, m_root);
		return dc.configure(parent);
	}

	@Override
	public void configureDefault() {
		DiskConfigurer dc = new DiskConfigurer(m_database, m_root);
		dc.configureDefault();
	}

	@Override
	public boolean configure(File newRoot, boolean bUpdateSettings) {
		// No ConfigurationData passed, so we use the current database configuration data

		SQLConfigurationData sqlConfigData = new SQLConfigurationData(m_root);
		// Both data objects are read from the current root, not from newRoot. The database is
		// reconfigured only after the disk configurer succeeds, and any failed check returns
		// false.
		if (sqlConfigData.isValid()) {
			DiskConfigurationData diskConfigData = new DiskConfigurationData(m_root);
			if (diskConfigData.isValid()) {
				DiskConfigurer diskConfigurer = new DiskConfigurer(m_database, m_root);
				if (diskConfigurer.configure(newRoot, bUpdateSettings)) {
					if (bUpdateSettings) {
						m_database.configure(sqlConfigData);
					} else {
						m_database.temporaryConfigure(sqlConfigData);
					}
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean configure(JFrame parent) {
		DiskConfigurer dc = new DiskConfigurer(m_database, m_root);
		return dc.configure(parent);
	}

	@Override
	public ConfigurationData getCurrentConfiguration() {
		DiskConfigurer dc = new DiskConfigurer(m_database, m_root);
		return dc.getCurrentConfiguration();
	}

	@Override
	public ConfigurationData createConfigFromSerialized(String strData) {
		DiskConfigurer dc = new DiskConfigurer(m_database, m_root);
		return dc.createConfigFromSerialized(strData);
	}
}
