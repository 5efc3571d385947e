/*
 * Abstract base for a stored exam record that keeps named byte entries grouped by FileType (raw,
 * report, analysis). Subclasses supply the storage through addFiles, readFile, listFilesByType,
 * containsFileType and storeExamInfo, and the typed add, list and read helpers here all route
 * through them. Whether the record counts as an exam or a report file is worked out lazily through
 * containsFileType and cached in BooleanReader flags, which the add helpers also set directly.
 * buildDefaultDescription reads CommonInfo, builds and stores an ExamInfo property set, then
 * composes the description string from it. Static helpers copy a record to another file or to a
 * patient in another Database.
 */
package com.raldavel.database;

import com.raldavel.exam.CommonInfo;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public abstract class DBFile {
	
	/**
	 * Sentinel values for m_nSaveVersion, which starts at SAVE_VERSION_UNREAD (0); the two
	 * negative values are kept apart from any real version number.
	 */
	public static final int SAVE_VERSION_UNREAD = 0;
	public static final int SAVE_VERSION_UNKNOWN = -1;
	public static final int SAVE_VERSION_DOES_NOT_EXIST = -2;
	
	protected int m_nSaveVersion = SAVE_VERSION_UNREAD;
	protected Date m_examDateTime = null;
	protected String m_strDescription = null;
	/**
	 * Cached answers for isExamFile and isReportFile; each stays unset until its first query or
	 * until an add helper marks it true.
	 */
	protected BooleanReader m_bIsExamFile = new BooleanReader();
	protected BooleanReader m_bIsReportFile = new BooleanReader();
	
	/**
	 * Stays null until buildDefaultDescription runs; isStandardTask reads it without a null check,
	 * so that method must run first.
	 */
	protected ExamInfo m_examInfo = null;
	
	/**
	 * getKey and toString both return the short key string given to each constant.
	 */
	public enum FileType {
		RAW_FILE_TYPE("raw"), REPORT_FILE_TYPE("report"), ANALYSIS_FILE_TYPE("analysis");
		
		private String m_strID;
		FileType(String key) {m_strID = key;}
		@Override
		public String toString() {return m_strID;}
		public String getKey() {return m_strID;}
	}
	
   public enum TrailType{
      A,
      B
   }
	
	public Date getExamDateTime() {return m_examDateTime;}
	/**
	 * Truncates the exam time to midnight in the default Calendar time zone, so 14:35:12.250 on a
	 * day becomes 00:00:00.000 on that same day; m_examDateTime must already be set.
	 */
	public Date getExamDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getExamDateTime());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTime();
	}
	public abstract String getName();
	public abstract String getSubjectID();
	public abstract boolean exists();
	
	/**
	 * The first call asks the subclass through containsFileType and caches the answer; later calls
	 * return the cached value without touching storage.
	 */
	public boolean isExamFile() {
		if (!m_bIsExamFile.isSet())
			m_bIsExamFile.set(containsFileType(DBFile.FileType.RAW_FILE_TYPE));
		return m_bIsExamFile.get();
	}
	public boolean isReportFile() {
		if (!m_bIsReportFile.isSet())
			m_bIsReportFile.set(containsFileType(DBFile.FileType.REPORT_FILE_TYPE));
		return m_bIsReportFile.get();
	}
	
	public String getDescription() {return m_strDescription;}
	public void setDescription(String strDesc) throws IOException {m_strDescription = strDesc;}
	public abstract Patient getOwner();
	
	/**
	 * Copies the record's backing local file to dst and reloads it through Database.loadFile, so
	 * the returned object describes dst rather than src.
	 */
	public static DBFile copy(DBFile src, File dst) throws IOException {
		FileUtils.copy(Database.toLocalFile(src), dst);
		return Database.loadFile(dst);
	}

	/**
	 * Duplicates the patient into newDatabase and creates it there, asks the moved patient for a
	 * new file with the same exam date-time, then copies the source content over that file's local
	 * file. The returned object is the one created before the copy, not the reloaded object that
	 * DBFile.copy returns.
	 */
	public static DBFile copyFileToNewPatientRoot(Patient pat, DBFile src, Database newDatabase) throws IOException {
		Patient movedPatient = newDatabase.duplicate(pat);
		newDatabase.createPatient(movedPatient, false);
		
		DBFile newLoc = movedPatient.createNewFile(src.getExamDateTime());
		DBFile.copy(src, Database.toLocalFile(newLoc));
		return newLoc;

	}

	/**
	 * Non-exam records are left unchanged and return false; an IOException is logged and also
	 * returns false.
	 */
	public boolean resetDescription() {
		if (!isExamFile())
			return false;
		
		try {
			buildDefaultDescription();
			return true;
		} catch (IOException ex) {
			Log.get().error("Error resetting a file description to default: " + getName(), ex);
			return false;
		}
	}

	/**
	 * As a side effect, this rebuilds and stores m_examInfo before setting the description. For a
	 * non-standard task with model M1, protocol P2, arm name Left and an exam at 09:05, the result
	 * is "M1 - [P2] - LEFT - 09:05". For a standard task, the task's own name replaces the "M1 -
	 * [P2]" part.
	 */
	protected void buildDefaultDescription() throws IOException {
		String strDesc;
		CommonInfo commonInfo = CommonInfo.readCommonInfo(this);
		String task = commonInfo.getModel();
		String protocol = commonInfo.getProtocol();
		Arm arm = commonInfo.getActiveArm();
		m_examInfo = buildBasicInfo(commonInfo);
		
		// Grab info tab description if standard task.
		StandardTaskInfo.TASK taskType = StandardTaskInfo.getStandardTaskType(this);
		// getTaskInfo is called even when taskType is null; the combined check below then falls
		// back to the model and protocol form.
		StandardTaskInfo taskInfo = StandardTaskInfo.getTaskInfo(taskType);
		if (taskType != null && taskInfo != null) {
			strDesc = taskInfo.getName();
		} else
			strDesc = task + " - [" + protocol + "]";
		
		// Only the hour and minute of the exam time go into the description; the date does not.
		DateFormat format = new SimpleDateFormat("HH:mm");
		strDesc += " - " + arm.getTranslatedName().toUpperCase() + " - " + format.format(getExamDateTime());
		setDescription(strDesc);
	}

	public ExamInfo getBasicExamInfo() {return m_examInfo;}
	
	/**
	 * When no CommonInfo is passed in, it is read from this record. The new ExamInfo is handed to
	 * storeExamInfo, whose result is ignored; this method does not assign m_examInfo itself.
	 */
	protected ExamInfo buildBasicInfo(CommonInfo common) throws IOException {
		if (common == null)
			common = CommonInfo.readCommonInfo(this);
		ExamInfo examInfo = new ExamInfo();
		examInfo.buildBasicInfo(common);
		storeExamInfo(examInfo);
		return examInfo;
	}
	
	/**
	 * Until the ExamInfo has been initialised, any record holding raw entries counts as a standard
	 * task.
	 */
	public boolean isStandardTask() {
		ExamInfo examInfo = getBasicExamInfo();
		if (!examInfo.m_bIsInitialized)
			return isExamFile();
		return examInfo.isStandardTask();
	}
	
	/**
	 * The exam flag is set only after addFile returns, so a failed add leaves the cached flag as
	 * it was.
	 */
	public void addRawDataFile(String entryName, byte[] data) throws IOException {
		addFile(DBFile.FileType.RAW_FILE_TYPE, entryName, data);
		m_bIsExamFile.set(true);
	}
	
	public ArrayList<String> listRawDataFiles() {
		return listFilesByType(DBFile.FileType.RAW_FILE_TYPE);
	}
	
	public byte[] readRawDataFile(String filename) throws IOException {return readRawDataFile(filename, false);}
	
	public byte[] readRawDataFile(String filename, boolean bKeepOpen) throws IOException {return readFile(DBFile.FileType.RAW_FILE_TYPE, filename, bKeepOpen);}

	public void addReportFile(String entryName, byte[] data) throws IOException {
		addFile(DBFile.FileType.REPORT_FILE_TYPE, entryName, data);
		m_bIsReportFile.set(true);
	}
	
	public ArrayList<String> listReportFiles() {
		return listFilesByType(DBFile.FileType.REPORT_FILE_TYPE);
	}
	
	public byte[] readReportFile(String filename) throws IOException {
		return readFile(DBFile.FileType.REPORT_FILE_TYPE, filename, false);
	}

	public abstract boolean makeBackup(boolean overwrite);

	/**
	 * Analysis entries have no cached type flag, so adding them updates nothing else.
	 */
	public void addAnalysisFile(String entryName, byte[] data) throws IOException {addFile(DBFile.FileType.ANALYSIS_FILE_TYPE, entryName, data);}
	
	public void addAnalysisFiles(EntryList entries) throws IOException {addFiles(DBFile.FileType.ANALYSIS_FILE_TYPE, entries);}
	
	public ArrayList<String> listAnalysisFiles() {return listFilesByType(DBFile.FileType.ANALYSIS_FILE_TYPE);}
	
	public byte[] readAnalysisFile(String filename) throws IOException {
		return readFile(DBFile.FileType.ANALYSIS_FILE_TYPE, filename, false);
	}
	
	/**
	 * Wraps the single entry in an EntryList so that every add goes through the subclass's
	 * addFiles.
	 */
	public void addFile(DBFile.FileType type, String entryName, byte[] data) throws IOException {
		EntryList alEntries = new EntryList();
		alEntries.add(entryName, data);
		addFiles(type, alEntries);
	}
	
	public abstract void addFiles(DBFile.FileType fileType, EntryList entries) throws IOException;
	
	public abstract boolean removeFile(DBFile.FileType fileType, String entryName) throws IOException;
	
	public abstract byte[] readFile(DBFile.FileType fileType, String entryName, boolean bKeepOpen) throws IOException;
	
	public abstract void closeReadingFile() throws IOException;
	
	public abstract Iterator<InputStream> getFileInputStreams(DBFile.FileType fileType, ArrayList<String> entryNames) throws IOException;
	
	protected abstract int getSaveVersion();
	public abstract boolean isFutureVersion();
	
	public abstract ArrayList<String> listFilesByType(DBFile.FileType fileType);
	protected abstract boolean containsFileType(DBFile.FileType fileType);
	
	protected abstract boolean storeExamInfo(ExamInfo examInfo);
	
	public abstract void clearAnalysis() throws IOException;
	
	public abstract boolean delete() throws IOException;
	
	public interface DBFileFilter {
		boolean accept(DBFile dbf);
	}

	public static class DBExamFilter implements DBFileFilter {
		@Override
		public boolean accept(DBFile dbf) {return dbf.isExamFile();}
	}

	public static class DBReportFilter implements DBFileFilter {
		@Override
		public boolean accept(DBFile dbf) {return dbf.isReportFile();}
	}

	/**
	 * Holds exam metadata as string properties keyed by the PropertyNames constant names.
	 * m_bIsInitialized becomes true only after buildBasicInfo or a successful readInfoString.
	 */
	public static class ExamInfo {
		public enum PropertyNames {
			dex_ver,
			model,
			protocol, // Protocol description
			protocolcode, // Protocol formatted code used where needed such as e-mail.
			operator,
			study,
			pi,
			pathology,
			arm,
			location,
			robotver,
			posture,
			standard,
			isep, // True if endpoint hardware controller was used, false if encoder/exo.
			isexo, // True if exoskeleton hardware was used, false if endpoint.
			isnhp,
			control,      // EP/EXO Control method: Impedance, lockdown, pmac
			iscustomstandard
		}
		
		private boolean m_bIsInitialized = false;
		private Properties m_properties = new Properties();
		
		/**
		 * Boolean.parseBoolean returns false for a missing key or any text other than "true" in
		 * any case; the other Boolean getters below follow the same rule.
		 */
		public boolean isStandardTask() {return Boolean.parseBoolean(m_properties.getProperty(PropertyNames.standard.toString()));}
		
		/**
		 * Converts String DEX version to an integer.
		 * - Assumes position of point is 100's place, example 3.16.2 yields integer value of 31602
		 * - Used to do comparisons
		 */
		public int getDexVersionForCompare() {return versionToCompareInt(getDexVersion());}
		
		public static int versionToCompareInt(String dexVersion) {
			if (dexVersion == null)
				return 0;
			String[] parts = dexVersion.split("\\.");
			int ret = 0, multiplier=1;
			
			if (parts.length == 2)
				multiplier = 100;
			else if (parts.length == 1)
				multiplier = 10000;
			else if (parts.length > 3)
				parts = Arrays.copyOf(parts, 3);
			
			for (int n=parts.length-1; n >= 0; n--) {
				ret += Integer.parseInt(parts[n]) * multiplier;
				multiplier*=100;
			}
			return ret;
		}

		public String getDexVersion() {return m_properties.getProperty(PropertyNames.dex_ver.toString());}
		public String getProtocolCode() {return m_properties.getProperty(PropertyNames.protocolcode.toString());}
		public String getModel() {return m_properties.getProperty(PropertyNames.model.toString());}
		public String getProtocol() {return m_properties.getProperty(PropertyNames.protocol.toString());}
		public String getPathology() {return m_properties.getProperty(PropertyNames.pathology.toString());}
		public String getPI() {return m_properties.getProperty(PropertyNames.pi.toString());}
		public Arm getArm() {return Arm.stringToArm(m_properties.getProperty(PropertyNames.arm.toString()));}
		public String getOperator() {return m_properties.getProperty(PropertyNames.operator.toString());}
		/**
		 * Returns "EP" when isep is true and "EXO" otherwise, whatever isexo holds.
		 */
		public String getRobot() {return isEP() ? "EP" : "EXO";}
		public String getRobotVer() {return m_properties.getProperty(PropertyNames.robotver.toString());}
		/**
		 * isHUTS and isSeated need the robotver and posture properties to be present, unlike the
		 * Boolean getters.
		 */
		public boolean isHUTS() {return getRobotVer().toLowerCase().contains("huts");}
		public String getLocation() {return m_properties.getProperty(PropertyNames.location.toString());}
		public boolean isSeated() {return m_properties.getProperty(PropertyNames.posture.toString()).equalsIgnoreCase("SEATED");}
		public boolean isEP() {return Boolean.parseBoolean(m_properties.getProperty(PropertyNames.isep.toString()));}
		public boolean isCustomStandard() {return Boolean.parseBoolean(m_properties.getProperty(PropertyNames.iscustomstandard.toString()));}
		public boolean isEXO() {return Boolean.parseBoolean(m_properties.getProperty(PropertyNames.isexo.toString()));}
		public boolean isNHP() {return Boolean.parseBoolean(m_properties.getProperty(PropertyNames.isnhp.toString()));}
		public ControllerType getControllerType() {return ControllerType.parseString(m_properties.getProperty(PropertyNames.control.toString()));}
		/**
		 * The last argument is the standing flag, taken as the inverse of isSeated.
		 */
		public RobotType getRobotType() {return RobotType.getRobotType(isEXO(), isNHP(), getControllerType() == ControllerType.pmac, !isSeated());}
		public String getStudy() {return m_properties.getProperty(PropertyNames.study.toString());}

		
		/**
		 * Populates Basic Exam Info from CommonInfo
		 * @param commonInfo Source CommonInfo file
		 */
		public void buildBasicInfo(CommonInfo commonInfo) {
			// Properties rejects null values, so each CommonInfo getter used here must return
			// non-null; otherwise NullPointerException is thrown before m_bIsInitialized is set.
			m_properties.setProperty(PropertyNames.dex_ver.toString(), commonInfo.getSoftwareVersion(false));
			m_properties.setProperty(PropertyNames.model.toString(), commonInfo.getModel());
			m_properties.setProperty(PropertyNames.protocol.toString(), commonInfo.getProtocol());
			m_properties.setProperty(PropertyNames.protocolcode.toString(), commonInfo.getProtocolCode());
			m_properties.setProperty(PropertyNames.operator.toString(), commonInfo.getOperator());
			m_properties.setProperty(PropertyNames.study.toString(), commonInfo.getStudy());
			m_properties.setProperty(PropertyNames.pi.toString(), commonInfo.getPI());
			m_properties.setProperty(PropertyNames.pathology.toString(), commonInfo.getPathology());
			m_properties.setProperty(PropertyNames.arm.toString(), commonInfo.getActiveArm().toString());
			m_properties.setProperty(PropertyNames.location.toString(), commonInfo.getLocation());
			m_properties.setProperty(PropertyNames.robotver.toString(), commonInfo.getRobotVersion());
			m_properties.setProperty(PropertyNames.posture.toString(), commonInfo.getSubjectPosture());
			m_properties.setProperty(PropertyNames.standard.toString(), Boolean.toString(commonInfo.isStandardTask()));
			m_properties.setProperty(PropertyNames.isep.toString(), Boolean.toString(commonInfo.isEP()));
			m_properties.setProperty(PropertyNames.isexo.toString(), Boolean.toString(commonInfo.isExo()));
			m_properties.setProperty(PropertyNames.isnhp.toString(), Boolean.toString(commonInfo.isNHP()));
			m_properties.setProperty(PropertyNames.control.toString(), commonInfo.getControllerType().toString());
			m_properties.setProperty(PropertyNames.iscustomstandard.toString(), Boolean.toString(commonInfo.isCustomProtocolForStandardTask()));
			m_bIsInitialized = true;
		}
		
		public void setProperty(PropertyNames prop, String value) {m_properties.setProperty(prop.toString(), value);}

		/**
		 * Loads on top of the existing properties instead of replacing them. If any PropertyNames
		 * key is missing, it returns false with the loaded keys kept and m_bIsInitialized
		 * unchanged.
		 */
		public boolean readInfoString(String strData) {
			try (StringReader in = new StringReader(strData)) {
				m_properties.load(in);
				for (PropertyNames name : PropertyNames.values())
					if (!m_properties.containsKey(name.toString()))
						return false;
				m_bIsInitialized = true;
				return true;
			} catch (IOException ex) {
				Log.get().error("Error reaching file properties.", ex);
				return false;
			}
		}

		/**
		 * Properties.store writes comment lines followed by key=value lines, the format that
		 * readInfoString loads back.
		 */
		@Override
		public String toString() {
			try (StringWriter out = new StringWriter()) {
				m_properties.store(out, "");
				return out.toString();
			} catch (IOException ex) {
				Log.get().error("Error writing out properties.", ex);
				return "";
			}
		}

		public boolean isInitialized() {return m_bIsInitialized;} 
	}
	
	/**
	 * Duplicate names are allowed. contains is a linear exact-name search, and asMap keeps the
	 * last entry for a repeated name because put overwrites the earlier one.
	 */
	public static class EntryList extends ArrayList<DBFile.DBFileEntry> {
		public void add(String name, byte[] data) {add(new DBFileEntry(name, data));}
		public boolean contains(String name) {
			for (DBFile.DBFileEntry entry : this)
				if (entry.getName().equals(name))
					return true;
			return false;
		}
		public HashMap<String, byte[]> asMap() {
			HashMap<String, byte[]> map = new HashMap<>();
			forEach((dbFileEntry) -> {
				byte[] bs = map.put(dbFileEntry.getName(), dbFileEntry.getData());
			});
			return map;
		}
	}
	
	/**
	 * Keeps the byte array it was given without copying it; isValid is false when the data is
	 * null.
	 */
	public static class DBFileEntry {
		private byte[] m_data;
		private String m_strName;
		public DBFileEntry(String name, byte[] data) {
			m_strName = name;
			m_data = data;
		}
		public String getName() {return m_strName;}
		public ByteArrayInputStream getStream() {return new ByteArrayInputStream(m_data);}
		public byte[] getData() {return m_data;}
		public boolean isValid() {return m_data != null;}
	}

   /**
    * Searches the description case-insensitively; "trail a" is tested first, so it wins if both
    * phrases appear. Returns null for a null or empty description, or when "trail" appears without
    * either suffix.
    */
   public TrailType getTrailType(){
      String tmpDesc = getDescription();
      if(tmpDesc == null || tmpDesc.equals("") || !tmpDesc.toLowerCase().contains("trail"))
         return null;
      if(tmpDesc.toLowerCase().contains("trail a"))
         return TrailType.A;
      if(tmpDesc.toLowerCase().contains("trail b"))
         return TrailType.B;
      return null;
   }

	/**
	 * Three states: unset, true or false. Once set, it never returns to unset.
	 */
	protected class BooleanReader {
		boolean m_bValueSet = false;
		boolean m_bValue = false;
		
		public void set(boolean b) {
			m_bValueSet = true;
			m_bValue = b;
		}
		
		boolean get() {return m_bValue;}
		boolean isSet() {return m_bValueSet;}
	}
}
