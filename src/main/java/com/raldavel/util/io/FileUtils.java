package com.raldavel.util.io;

import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers shared by the database and the file choosers.
 */
public class FileUtils {

	public static void copy(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Closes quietly; a null or a failing close is ignored.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ex) {
			// nothing more to do with a stream that will not close
		}
	}

	/**
	 * Deletes the folder and everything below it.
	 */
	public static void deleteFolder(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		folder.delete();
	}

	/**
	 * The folder last used to save a file, kept in the Default_Output_Folder setting.
	 */
	public static File getFileSavingFolder() {
		return new File(Settings.get(SettingName.Default_Output_Folder));
	}

	public static void setFileSavingFolder(File folder) {
		Settings.set(SettingName.Default_Output_Folder, folder.getAbsolutePath());
		Settings.write();
	}
}
