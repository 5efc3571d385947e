package com.raldavel.database.impl;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.util.DateUtils;
import com.raldavel.util.Log;
import com.raldavel.util.io.FileUtils;
import com.raldavel.util.io.ZipEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class provides a simple DBFile instance that represents a file on disk.
 * For these files data is never really read unless it is explicitly requested.
 */
class DiskDBFile extends DBFile {
	
	protected static final String DESCRIPTION_FILE = "description.txt";
	protected static final String EXAM_INFO_FILE = "exam_info_4.txt";
	public static final String VERSION_FILE = "version.txt";
	public static final int CURRENT_SAVE_VERSION = 1;
	
	/**
	 * The file containing the .db zip file. If this file does not exist,
	 * no patients will be found, and a new file will be called this name if
	 * a data is added to it's instance.
	 */
	protected File m_File;
		
	private int m_nSaveVersion = 0;
	private ArrayList<String> m_alFilesInZip = null;
	private ZipFile m_ReadOpenZipFile = null;
	
	/**
	 * Creates a new DiskDBFile instance
	 * @param strFilename The path of the database file
	 */
	protected DiskDBFile(String strFilename) {
		m_File = new File(strFilename);
	}
	
	/**
	 * Creates a new DiskDBFile instance
	 * @param f The file reference
	 */
	protected DiskDBFile(File f) {
		m_File = f;
	}
	
	/**
	 * Gets a java.io.File reference for this exam object.
	 * @return The File object
	 */
	public File getFile() {
		return m_File;
	}
	
	/**
	 * Gets the absolute file path for this exam object.
	 * @return A reference to the full file path for this exam file.
	 */
	public String getFileName() {
		return m_File.getAbsolutePath();
	}
	
	/**
	 * Indicates if the file this object represents does exist on disk.
	 * @return true if the file exists, false if does not
	 */
	public boolean exists() {
		return m_File.exists();
	}

	/**
	 * Gets the name of the zip file. This file usually looks like:
	 * <subject name>_<year>-<month>-<date>_<hour>-<minute>-<second>.db
	 * @return The zip file name
	 */
	public String getName() {
		return m_File.getName();
	}

	/***
	 * Get the date and time the was exam performed on
	 */
	public Date getExamDateTime() {
		// A missing file gives the current time, and it is not cached, so a later call after
		// saving reads the name.
		if (!exists())
			return new Date();
		
		if (m_examDateTime == null) {
			String name = m_File.getName();
			// Takes the part before the first '.', so "ABC123_2021-03-05_14-07-09.db" gives
			// "ABC123_2021-03-05_14-07-09" and the parts "ABC123", "2021-03-05" and "14-07-09".
			name = name.substring(0, name.indexOf('.'));
			String nameParts[] = name.split("_");
			
			if (nameParts.length >= 3) {
				String dateParts[] = nameParts[1].split("-");
				String timeParts[] = nameParts[2].split("-");
				
				if (dateParts.length == 3 && timeParts.length == 3) {
					Calendar cal = Calendar.getInstance();
					try {
						// Calendar months are zero-based, so "03" becomes 2 (March). Milliseconds
						// are not set and keep the value from the current time.
						cal.set(Integer.parseInt(dateParts[0]), 
								Integer.parseInt(dateParts[1]) - 1, 
								Integer.parseInt(dateParts[2]),
								Integer.parseInt(timeParts[0]), 
								Integer.parseInt(timeParts[1]),
								Integer.parseInt(timeParts[2]));
						m_examDateTime = cal.getTime();
					} catch (NumberFormatException ex) {
						Log.get().error("Error reading file data/time: " + name);
					}
				}
			}
			// Names without three '_' parts or without three '-' fields in both the date and the
			// time fall back to the file's modification time.
			if (m_examDateTime == null)
				m_examDateTime = new Date(m_File.lastModified());
		}
		
		return super.getExamDateTime();
	}

	/**
	 * Get's the subject ID
	 * @return The subject ID
	 */
	public String getSubjectID() {
		String fileName = getName();
		StringTokenizer st = new StringTokenizer(fileName, "_");
		// Needs at least three '_' parts and returns only the first, so an ID that itself contains
		// '_' comes back cut short.
		if (st.countTokens() < 3) {
			return null;
		}
		return st.nextToken();
	}
	
	public String getDescription() {
		if (m_strDescription == null) {			
			try {			
				// Check description.txt file for description name
				if (containsFile(null, DESCRIPTION_FILE))
				{
					m_strDescription = new String(readFile(null, DESCRIPTION_FILE, false));
				}
				else if (listRawDataFiles().size() == 0) // Assume this is an unknown file
				{
					m_strDescription = "unknown";
				}
				else
				{					
					// Guess what this is based on contents
					buildDefaultDescription();
				}
			} catch (Exception ex) {				
				DateFormat df = DateUtils.getStandardDateFormat();
				m_strDescription = "unknown - " + df.format(getExamDateTime());
			}
		}
		
		return super.getDescription();
	}
	
	public void setDescription(String strDesc) throws IOException {		
		// Skips the zip rewrite when the text is null or has not changed.
		if (strDesc == null || strDesc.equals(m_strDescription))
			return;
		
		addFile(null, DESCRIPTION_FILE, strDesc.getBytes());
		m_strDescription = strDesc;
	}
	
	public Patient getOwner() {
		// The patient is the directory that contains the .db file.
		return new DiskPatient(m_File.getParentFile());
	}
	
	@Override
	public ExamInfo getBasicExamInfo() {
		if (m_examInfo != null)
			return m_examInfo;
		
		// The new ExamInfo is cached before reading, so after an IOException an empty ExamInfo
		// stays cached.
		m_examInfo = new ExamInfo();
		
		try
		{
			// Get the info from exam_info_4.txt
			byte data[] = readFile(null, EXAM_INFO_FILE, false);
			
			m_examInfo.readInfoString(new String(data));
			
			// A missing or incomplete exam info entry leaves this uninitialized, so the info is
			// rebuilt from the contents.
			if (!m_examInfo.isInitialized())
			{
				m_examInfo = buildBasicInfo(null);
			}					
		}
		catch (IOException ex)
		{
			Log.get().error("Error getting basic exam info for: " + getName(), ex);
		}
		
		return super.getBasicExamInfo();
	}
	
	/**
	 * Removes all analysis files and report files, leaving the
	 * raw data and exam_info_4.txt
	 * @throws IOException if some files couldn't be read
	 */
	public void clearAnalysis() throws IOException {
		// Nothing is removed unless analysis files exist, so an exam that has only report files
		// keeps them.
		if (listAnalysisFiles().size() == 0)
			return;
		
		ZipEditor ze = new ZipEditor(m_File);
		ArrayList<String> removeNames = new ArrayList<String>();
		
		for (String name : ze.listFiles()) {
			if (entryIsType(FileType.REPORT_FILE_TYPE, name)
				|| entryIsType(FileType.ANALYSIS_FILE_TYPE, name)) {
				removeNames.add(name);
				m_alFilesInZip.remove(name);
			}
		}
		
		ze.removeEntries(removeNames.toArray(new String[removeNames.size()]));
	}

	/**
	 * Add files as entries to the zip file.
	 * @param fileType An optional file type, which will be used as a folder name
	 * @param entries The entries with file names and data
	 * @throws IOException the adding failed
	 */
	public void addFiles(FileType fileType, EntryList entries) throws IOException {
		
		// If the file doesn't exist, add a version entry to the zip file
		boolean bNewFile = !m_File.exists();

		if (fileType != null) { // map file names to zip file names based on type
			EntryList tmpEntries = new EntryList();
			
			for (DBFileEntry entry : entries)
				tmpEntries.add(createZipEntryName(fileType, entry.getName()), entry.getData());
			
			entries = tmpEntries;
		}
		
		// A new file always gets a version entry. With a null type, the caller's own list gains
		// this entry.
		if (bNewFile && !entries.contains(VERSION_FILE)) {
			entries.add(new DBFileEntry(VERSION_FILE, Integer.toString(CURRENT_SAVE_VERSION).getBytes()));
		}
		
		// Update the cache
		if(m_alFilesInZip == null)
			updateFileList();
		
		ZipEditor ze = new ZipEditor(m_File);
		
		ze.addEntries(entries.asMap());
		
		for (DBFileEntry dbEntry : entries)
			if (!m_alFilesInZip.contains(dbEntry.getName()))
				m_alFilesInZip.add(dbEntry.getName());
	}
	
	/**
	 * Removes the specified file from the zip file represented by this object
	 * @param fileType Optional file type organization
	 * @param name The name of the file to remove
	 * @throws IOException an IO error occurred reading or writing the new zip file
	 */
	public boolean removeFile(FileType fileType, String name) throws IOException {
		boolean retVal=removeFile_impl(fileType,name);
		// update the exam and report status when the last file of that type is gone
		if (retVal && fileType!=null)
		{
			if (fileType.equals(FileType.RAW_FILE_TYPE) && !containsFileType(FileType.RAW_FILE_TYPE))
			{
				//remove exam info and raw files  status
				m_bIsExamFile.set(false);
				if (containsFile(null, EXAM_INFO_FILE) && !removeFile_impl(null, EXAM_INFO_FILE))
					retVal=false;
				m_examInfo=null;
			}
			if (fileType.equals(FileType.REPORT_FILE_TYPE) && !containsFileType(FileType.REPORT_FILE_TYPE))
			{
				//remove report files status
				m_bIsReportFile.set(false);
			}
		}
		return retVal;
		
	}
	private boolean removeFile_impl(FileType fileType, String name) throws IOException {
		String entryName = createZipEntryName(fileType, name);
		
		boolean bRet = false;
		
		// An empty cache may mean it was never loaded, so it is reloaded before the name is looked
		// up.
		if (m_alFilesInZip == null || m_alFilesInZip.isEmpty())
			updateFileList();
		
		if (m_alFilesInZip.remove(entryName))
		{
			// With the last entry gone, the file is rewritten with one placeholder entry "0" of
			// one byte instead of being left with no entries. The cache stays empty, but a later
			// reload will list "0".
			if (m_alFilesInZip.isEmpty()) { // zero length must be handled differently
				ZipOutputStream zout = 
					new ZipOutputStream(new FileOutputStream(m_File));
				
				zout.putNextEntry(new ZipEntry("0"));
				zout.write(new byte[1]);
				zout.closeEntry();
				zout.close();
			} else {
				ZipEditor ze = new ZipEditor(m_File);
				
				ze.removeEntry(entryName);
			}
			
			bRet = true;
		}
	
		return bRet;
	}
	
	/**
	 * Reads the specified file in the exam zip file object.
	 * @param fileType Optional file type organization
	 * @param filename The name of the file
	 * @param bKeepOpen true to keep the zip file open for further reading
	 * @return The file data, or an empty array if the zip file or the entry does not exist
	 * @throws IOException The file could not be read or is corrupt
	 */
	public byte[] readFile(FileType fileType, String filename, boolean bKeepOpen) throws IOException
	{
		if (!exists())
			return new byte[0];
		
		String strReadName = createZipEntryName(fileType, filename);
		try
		{
		
			// The zip is opened lazily and stays open between calls only while bKeepOpen is true.
			// The finally block closes it on both success and error otherwise.
			if (m_ReadOpenZipFile == null) {
				m_ReadOpenZipFile = new ZipFile(m_File, ZipFile.OPEN_READ);
			}
			
			// Check for the file in the exam zip
			ZipEntry entry = m_ReadOpenZipFile.getEntry(strReadName);
			
			if (entry == null)
				return new byte[0];
			
			// Get a checked stream, so we get CRC check failures on corrupt files
			CheckedInputStream in = new CheckedInputStream(
					m_ReadOpenZipFile.getInputStream(entry), new CRC32());
					

			// Copy the data to a byte array, as failure will occur at end of file read, which
			// may not be desireable, but is initially only really important when reading the
			// exam_info (basic) file, which is required for listing exams.
			byte data[] = new byte[(int) entry.getSize()];
			
			int readSize = 4096;
			
			for (int offset = 0; offset != data.length; 
					offset += in.read(data, offset, Math.min(data.length - offset, readSize)))
				;
						
			// The CRC can only be compared after the whole entry has been read through the checked
			// stream.
			if (in.getChecksum().getValue() != entry.getCrc())
				throw new ZipException("CRC failure - " + entry.getName() + " is corrupt.");
			
			return data;
		} finally {
			if (!bKeepOpen)
				closeReadingFile();
		}
	}

	@Override
	public void closeReadingFile() throws IOException {
		if (m_ReadOpenZipFile == null)
			return;
		else {
			m_ReadOpenZipFile.close();
			m_ReadOpenZipFile = null;
		}
	}
	
	/**
	 * Attempts to read the version entry in the archive to determine the
	 * exam file's version.
	 * @return The version of the executable that created this file
	 */
	public int getSaveVersion() {
		
		// 0 means not read yet. -2 marks a version entry that could not be read or parsed, and it
		// is cached so the failure is not retried.
		if (m_nSaveVersion == 0) {
			if (!exists()) { // assume latest save version if file doesn't exist
				m_nSaveVersion = CURRENT_SAVE_VERSION;
				return m_nSaveVersion;
			}
			try {
				m_nSaveVersion = Integer.parseInt(new String(readFile(null, VERSION_FILE, false)));
			} catch (IOException | NumberFormatException ex) {
				Log.get().error("Error reading the file saving version for: " + 
						getName(), ex);
				m_nSaveVersion = -2;
			}
		}
		return m_nSaveVersion;
	}
	
	public boolean isFutureVersion() {
		// The -2 error marker never counts as a future version.
		return getSaveVersion() > CURRENT_SAVE_VERSION;
	}
	
	/**
	 * Gets a list of files in the zip, filtered by the parameter, 
	 * fileType, which can be a raw data file, an analysis
	 * file, or a report file.
	 * @param fileType The type of file to get, i.e. raw, analysis, or report
	 * @return A list of file names (or paths as the case may be) of type fileType
	 */
	public ArrayList<String> listFilesByType(FileType fileType) {
		
		if (m_alFilesInZip == null)
			updateFileList();
		
		// This is the cached list itself, not a copy.
		if (fileType == null)
			return m_alFilesInZip; // return all files
		
		ArrayList<String> alEntries = new ArrayList<String>();
		
		String strFolder = getZipFolderForType(fileType);
		
		// This drops the folder and its '/', so "raw/a.dat" gives "a.dat". The length test skips a
		// bare "raw/" entry.
		int trim = strFolder.length() + 1;
		
		for (String name : m_alFilesInZip) {
						
			if (name.startsWith(strFolder) && name.length() > trim)
				alEntries.add(name.substring(trim));
		}
		
		return alEntries;
	}
	
	/**
	 * Determines if an exam file contains a specified file type.
	 * @param fileType The type to check for.
	 * @return True if the zip file contains the file type, false otherwise.
	 */
	protected boolean containsFileType(FileType fileType) {
		
		// Get the list of files that match the fileType specified
		return !listFilesByType(fileType).isEmpty();
	}
	
	/**
	 * Adds or updates the exam info string file in a exam db zip file.
	 * @param info The new exam information
	 * @return true if the info was added/updated, false if it could not be added/updated
	 */
	protected boolean storeExamInfo(ExamInfo info) {
		
		try {
			addFile(null, EXAM_INFO_FILE, info.toString().getBytes());
			return true;
		} catch (Exception ex) {
			Log.get().error("Failed to store exam info for: " +
					m_File.getAbsolutePath(), ex);
		}
		return false;
	}
	
	/**
	 * Streams come back in the order of the requested names. Each matched entry is taken out of
	 * the pool, so two requested names that end the same way get two different entries.
	 */
	private class EntryIterator
		implements Iterator {
		ZipFile 		m_zipFile;
		Iterator<ZipEntry> 	m_itEntries;
		
		EntryIterator(FileType fileType, ArrayList<String> alFileNames) 
		throws IOException {
			m_zipFile = new ZipFile(DiskDBFile.this.getFile());
			Enumeration zfEnum 				 = m_zipFile.entries();
			ArrayList<ZipEntry> alEntries = new ArrayList<ZipEntry>();
			String strFolder = DiskDBFile.this.getZipFolderForType(fileType);
			
			while (zfEnum.hasMoreElements()) { // gather all entries for this type
				ZipEntry ze = (ZipEntry)zfEnum.nextElement();
				
				if (ze.getName().startsWith(strFolder))
					alEntries.add(ze);
			}
			
			ArrayList<ZipEntry> alIterate = new ArrayList<ZipEntry>();
			
			for (String strName : alFileNames) { // gather entries in specified order
				for (ZipEntry ze : alEntries) {
					// Matching is by name suffix within the type folder, not by exact name.
					if (ze.getName().endsWith(strName)) {
						alIterate.add(ze);
						alEntries.remove(ze);
						break;
					}
				}
			}
			
			// Throws if any requested name has no entry, before any stream is handed out.
			if (alIterate.size() != alFileNames.size()) {
				FileUtils.close(m_zipFile);
				throw new IllegalArgumentException("File entry not found!");
			}
			
			m_itEntries = alIterate.iterator();
		}
		
		public boolean hasNext() {
			boolean bRet = m_itEntries.hasNext();
			
			// The zip is closed once iteration runs out, so streams from next() can only be read
			// before hasNext() returns false.
			if (!bRet) { // close files when no more data
				FileUtils.close(m_zipFile);
			}
			return bRet;
		}

		public Object next() {
			try {
				return m_zipFile.getInputStream(m_itEntries.next());
			} catch (IOException ex) {
				Log.get().error("Error reading zip entry.", ex);
				return null;
			}
		}
		
		public void remove() {
			// no op
		}
	}

	public Iterator<InputStream> getFileInputStreams(
			FileType fileType, ArrayList<String> alFileNames) 
	throws IOException {
		return new EntryIterator(fileType, alFileNames);
	}

	int updateFileList() {
	
		// On a read error the cache is left as an empty list, not null, so later calls do not
		// retry the read.
		m_alFilesInZip = new ArrayList<String>();
		
		if (exists()) {
			
			try {
				m_alFilesInZip.addAll(new ZipEditor(m_File).listFiles());
			} catch (IOException ex) {
				Log.get().error("Error reading contents of zip file: " + getName(), ex);
				return -1;
			}
		}
		return m_alFilesInZip.size();
	}
	
	private String createZipEntryName(FileType type, String name) {
		// A null type is handled here because the folder for null is "", which would otherwise add
		// a leading '/'.
		if (type == null)
			return name;
		
		return getZipFolderForType(type) + "/" + name;
	}
	
	private String getZipFolderForType(FileType type) {
		if (type == null)
			return "";
		
		switch (type) {
		case RAW_FILE_TYPE: 	  	 return "raw"; 
		case ANALYSIS_FILE_TYPE: return "analysis";
		case REPORT_FILE_TYPE:   return "report";
		default: 				 return "";
		}
	}
	
	private boolean entryIsType(FileType type, String entryName) {
		// The '/' is added so the folder name has to be a whole path prefix.
		return entryName.startsWith(getZipFolderForType(type) + "/");
	}
	
	/**
	 * Determines a file path for the reference to the .db file.
	 * @return A file path string
	 */
	public String toString() {
		return m_File.getAbsolutePath();
	}
	
	/**
	 * Checks that the .db files of both exams match.
	 */
	public boolean equals(Object o) {
		return (o instanceof DiskDBFile) && ((DiskDBFile) o).getFile().equals(getFile());
	}
	
	private boolean containsFile(FileType type, String strFile)
	{
		if (!exists())
			return false;
		
		for (String strFilename : listFilesByType(type)) {
			if (strFilename.equals(strFile))
				return true;
		}
		return false;
	}
	
	@Override
	public boolean delete() throws IOException {
		return m_File.delete();
	}
	
	@Override
	public boolean makeBackup(boolean bUnique) {
		String baseName = getFile().getAbsolutePath() + ".back";
		File copyTo = new File(baseName);
		
		int idx = 1;
		
		// With bUnique the name goes "x.db.back", then "x.db.back1", "x.db.back2", and so on.
		// Without it an existing backup is overwritten.
		while (copyTo.exists() && bUnique)
			copyTo = new File(baseName + idx++);
		
		try {
			FileUtils.copy(getFile(), copyTo);
		} catch (IOException ex) {
			Log.get().error("Error making a backup of " + getFile().getAbsolutePath(), ex);
			return false;
		}
		return true;
	}
}
