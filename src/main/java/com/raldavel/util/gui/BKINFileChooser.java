package com.raldavel.util.gui;

import com.raldavel.util.io.FileUtils;
import com.raldavel.util.resources.ResourceStrings;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The chooser opens in the folder stored by FileUtils and stores the folder back after each
 * accepted selection. Characters not allowed in file names are stripped from the chosen name.
 */
public class BKINFileChooser extends JFileChooser {

	
	public boolean doSaveDialog(Component parent, String strPreferredExt) {
		return doSaveDialog(parent, strPreferredExt, "");
	}
	
	/**
	 * Returns true with the chosen file set as the selected file, and false on cancel.
	 */
	public boolean doSaveDialog(Component parent, String strPreferredExt, String startingName) {
		// loop until either user chooses to cancel, or selects a valid file
		setCurrentDirectory( FileUtils.getFileSavingFolder() );
		// A null or empty startingName leaves the current selection as it is.
		if (startingName != null && startingName.length() > 0)
			setSelectedFile(new File(getCurrentDirectory(), startingName));
		File outFile;
        // Repeats until the selection is a new file or the user confirms overwriting an existing
        // one. The folder is saved on each pass.
        do {
			int ret = super.showSaveDialog(parent); // show the save dialog for user selection
			if (ret == CANCEL_OPTION)
				return false;
			
			// Successful selection, save the currently set path to system preferences.
			FileUtils.setFileSavingFolder(getCurrentDirectory());
			
			// Try to add extension if it's not there, only if user didn't use the selection filter
			outFile = getSelectedFile();
			// strPreferredExt is given without the dot. The extension is added only when no filter
			// other than all-files accepts the name. For example, "data" with "csv" becomes
			// "data.csv".
			if (strPreferredExt != null && 
					!outFile.getName().endsWith("." + strPreferredExt)) {
				boolean bFound = false;
				FileFilter acceptAllFilter = getUI().getAcceptAllFileFilter(this);
				// user didn't select one, but they might have typed correct extension
				for (FileFilter ff : getChoosableFileFilters()) {
					if (ff == acceptAllFilter)
						continue;	// ignore the all files filter
					if (ff.accept(outFile)) {
						bFound = true; // user is somehow using an approved file filter that matches the selected filename
						break;
					}
				}
				if (!bFound) {
					outFile = new File(outFile.getParent(), outFile.getName() + "." + strPreferredExt);
					// Updates the selection so later getSelectedFile calls return the extended
					// name.
					setSelectedFile(outFile);
				}
			}
			
            // If no file or approved overwrite, return
		} while (outFile.exists() && !confirmOverwrite(this, outFile));
        
        // If we got here, we've successfully selected a file and overwrite is confirmed
        return true;
	}
	
	/**
	 * Switching to directories only stays in effect for later dialogs on this instance.
	 */
	public boolean doSaveToFolder(Component parent) {
		setFolderFilter();
		setCurrentDirectory( FileUtils.getFileSavingFolder() );
		
		int ret = super.showSaveDialog(parent); // show the save dialog for user selection
		if (ret == CANCEL_OPTION) {
			return false;
		}
		
		// Successful selection, save the currently set path to system preferences.
		FileUtils.setFileSavingFolder(getCurrentDirectory());
		return true;
	}
	
	/**
	 * Returns an empty array on cancel, never null. Otherwise it returns the selection once every
	 * file in it exists.
	 */
	public File[] doOpenDialog(Component parent, boolean multipleSelection) {
		setCurrentDirectory( FileUtils.getFileSavingFolder() ); // set the default directory
		super.setMultiSelectionEnabled(multipleSelection);

		// This loop will continue until the user either cancels out of the dialog
		// or we have a valid file selection. If invalid we will either try again 
		// or cancel.
		int ret = super.showOpenDialog(parent);	
        if (ret == CANCEL_OPTION) { 
        	return new File[]{}; 
        }
		
		// Warn user if the selection is invalid
		String strErrors = getSelectionError();
		// An empty string means the selection is valid. Any other message is shown and the dialog
		// is reopened.
		while (!strErrors.isEmpty()) {
			ResourceStrings.showErrorMsgNoTranslate(this, strErrors);

			// If we don't have valid selections, then we either try again or cancel.
			ret = super.showOpenDialog(parent);
			if (ret == CANCEL_OPTION) {
	        	return new File[]{}; 
			}
			
			strErrors = getSelectionError();
		}
		
		// Successful selection, save the currently set path to system preferences.
		FileUtils.setFileSavingFolder(getCurrentDirectory());
		return getFileSelection();
	}

	// ------------------------------------------------------------------------------------------ //
	// ******************************************** //
	// 		Private Helper Functions				//
	// ******************************************** //
	private File[] getFileSelection() {
		// A single selection is wrapped so that callers always get an array.
		if (isMultiSelectionEnabled())
			return getSelectedFiles();
		else
			return new File[]{getSelectedFile()};
	}
	
	/**
	 * Returns "" when the selection is valid. Otherwise it returns a message for the first
	 * problem: no files, or the first file that does not exist.
	 */
	private String getSelectionError() {
		File[] files = getFileSelection();
		
		if (files == null || files.length <= 0) {
			return ResourceStrings.getString("file.selection.invalid");
		}
		
		for (File file : files) {
			if (!file.exists()) {
				return ResourceStrings.getString("file.selection.does.not.exist") + ": " + file.getName(); 
			}
		}
		
		// Must not have found any errors, so selection is valid
		return "";
	}


	// ------------------------------------------------------------------------------------------ //
	// ******************************************** //
	// 		Filters for right click type selection  //
	// ******************************************** //
	/**
	 * This function sets the filter to only allow for folder selection.
	 */
	public void setFolderFilter() {
		setFileSelectionMode(DIRECTORIES_ONLY);
	}
	
	/**
	 * This function sets a filter for the extension of movie files
	 */
	public void setMovieFilter() {
		addChoosableFileFilter(new FileNameExtensionFilter(ResourceStrings.getString("movie_file_filter_name"), "mov"));
	}
	
	public void setZipFilter() {
		FileFilter ff = new FileNameExtensionFilter(ResourceStrings.getString("exam_report_filter_name"), "zip");
		addChoosableFileFilter(ff);
		// Also makes this the active filter, unlike setMovieFilter() or setC3DFilter(), which only
		// add an option.
		setFileFilter(ff);
	}
	
	/**
	 * fileExt, given without the dot, is used as both the description and the extension.
	 */
	public void setMovieFilter(String fileExt) {
		FileFilter ff = new FileNameExtensionFilter(fileExt, fileExt);
		addChoosableFileFilter(ff);
		setFileFilter(ff);
	}
	
	public void setImageFilter() {
		setImageFilter(false);
	}
	
	/**
	 * This function sets a filter for various image formats
	 */
	public void setImageFilter(boolean bIncludeSVG) {
		// The suffixes come from the installed ImageIO writers. svg is added by name only when
		// requested.
		ArrayList<String> exts = new ArrayList<String>(Arrays.asList(ImageIO.getWriterFileSuffixes()));
		if (bIncludeSVG)
			exts.add("svg");
		addChoosableFileFilter(new FileNameExtensionFilter(ResourceStrings.getString("image_file_filter_name"), exts.toArray(new String[]{})));
	}

	public void setImageFilter(String fileExt) {
		FileFilter ff = new FileNameExtensionFilter(fileExt, fileExt);
		addChoosableFileFilter(ff);
		setFileFilter(ff);
	}
	
	/**
	 * This function sets a filter for c3d files
	 */
	public void setC3DFilter() {
		addChoosableFileFilter(new FileNameExtensionFilter(ResourceStrings.getString("c3d_file_filter_name"), "c3d"));
	}
	
	/**
	 * This function sets a filter for xml files
	 */
	public void setXMLFilter() {
		addChoosableFileFilter(new FileNameExtensionFilter(ResourceStrings.getString("xml_filter"), "xml"));
	}    
	
	public void setCSVFilter() {
		addChoosableFileFilter(new FileNameExtensionFilter(ResourceStrings.getString("csv.filter"), "csv"));
	}
	
	public void setDTPFilter() {
		addChoosableFileFilter(new FileNameExtensionFilter(ResourceStrings.getString("dtp.filter"), "dtp"));
	}
	
	// ------------------------------------------------------------------------------------------ //
	// ******************************************** //
	// 		Public Helper Functions				//
	// ******************************************** //
	/**
	 * Static method to confirm an overwrite of given file
	 * @param parent - parent
	 * @param outFile - file to check
	 * @return boolean - if file selection is approved
	 */
	public static boolean confirmOverwrite(Component parent, File outFile) {
        // Confirm overwrite if file already exists
		return JOptionPane.showConfirmDialog(parent, 
				ResourceStrings.getString("confirm_overwrite", new Object[]{outFile.getName()}), 
				ResourceStrings.getString("overwrite_title"), 
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		
	}
	
	/**
	 * Strips file name of any operating system invalid file names
	 * @param fileName
	 * @return String
	 */
	public static String stripFileName(String fileName) {
		// Removes spaces and / : * ? " | < >, so "a b:c.txt" becomes "abc.txt".
		return fileName.replaceAll("[ /:*?\"|<>]", "");
	}
	
	/**
	 * Every read of the selection, including the save loop, goes through this sanitising.
	 */
	@Override
	public File getSelectedFile() {
		File retFile = super.getSelectedFile();
		if (retFile == null)
			return null;
		// Unlike stripFileName, this pattern has no space, so "my file.csv" is kept. Once another
		// listed character is found, spaces go too: "my :file.csv" becomes "myfile.csv".
		Pattern pat = Pattern.compile("[/:*?\"|<>]");
		Matcher m = pat.matcher(retFile.getName());
		if (m.find()) {
			retFile = new File(retFile.getParent(), stripFileName(retFile.getName()));
			setSelectedFile(retFile); // changed the selected file for UI consistency
		}
		
		return retFile;
	}
}
