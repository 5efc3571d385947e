package com.raldavel.database.impl;

import java.io.File;

/**
 * Configuration of an SQL database: a disk database folder that also holds the SQL database
 * (Derby's zzbkin folder or the Sqlite cache.dat).
 */
class SQLConfigurationData extends DiskConfigurationData
{
	SQLConfigurationData(File folder) {
		super(folder);
	}

	@Override
	public boolean isValid() {
		return super.isValid() && (new DerbySQL().exists(getFolder()) || new SQLiteSQL().exists(getFolder()));
	}
}
