/*
 * Collects SearchDB.Filter objects through chained add methods that each return this, and accepts
 * a patient and file only when every filter accepts them. isAccepted(pat, file) runs every filter,
 * while isAccepted(pat) runs only those that are also FilterPatient, so file-based filters are
 * skipped at patient level. createAnalysisFile lets the first filter that is also an
 * AnalysisFileBuilder build the AnalysisFile, and otherwise creates a plain one. The metadata
 * filters check isExamFile first, then compare case-insensitively against the file's ExamInfo.
 */
package com.raldavel.database;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.AnalyzeFile;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class DBFilters {

	private ArrayList<SearchDB.Filter> m_alFilters = new ArrayList<SearchDB.Filter>();
	
	public DBFilters addFileFilter(StandardTaskInfo taskInfo) {
		m_alFilters.add(new FileFilter(taskInfo));
		return this;
	}
	
    public DBFilters addFilter(SearchDB.Filter filter) {
	    m_alFilters.add(filter);
	    return this;
    }

	/**
	 * Adds references to the other builder's current filters; the filter instances are shared, and
	 * later additions to the other builder are not seen here.
	 */
	public DBFilters addFilter(DBFilters filter) {
		filter.m_alFilters.forEach(this::addFilter);
		return this;
	}

	/**
	 * Builders are searched in insertion order and the first one wins.
	 */
	public AnalysisFile createAnalysisFile(Patient pat, DBFile dbf) {
		for (SearchDB.Filter filter : m_alFilters) {
			if (filter instanceof AnalyzeFile.AnalysisFileBuilder) {
				return ((AnalyzeFile.AnalysisFileBuilder)filter).getFile(pat, dbf);
			}
		}
		return new AnalysisFile(pat, dbf);
	}
	
	public class FileFilter implements SearchDB.Filter {
		private StandardTaskInfo m_taskInfo;
		
		public FileFilter(StandardTaskInfo taskInfo) {m_taskInfo = taskInfo;}
		
		/**
		 * Checks isExamFile first so that the task type is tested only on exam files; any
		 * exception is logged and counts as a rejection.
		 */
		@Override
		public boolean accept(Patient pat, DBFile file) {
			try {
				return file.isExamFile() && m_taskInfo.isExamOfType(file);
			} catch (Exception ex) {
				Log.get().error("Error checking: " + file.getName(), ex);
				return false;
			}
		}		
	}

	public DBFilters addIDFilter(String input) {
		m_alFilters.add(new IDFilter(input));
		return this;
	}
	
	public class IDFilter implements SearchDB.FilterPatient {
		private String id;
		
		/**
		 * Lowercased once here and matched as a substring, so "12" accepts the ID "A123"; the file
		 * argument is never used.
		 */
		public IDFilter(String input) {id = input.toLowerCase();}
		
		@Override
		public boolean accept(Patient pat) {return accept(pat, null);}

		@Override
		public boolean accept(Patient pat, DBFile file) {
			return pat.getValue(Patient.Field.ID).toLowerCase().contains(id);
		}
		
	}

	public DBFilters addIDFilter(ArrayList<String> alPatientID) {
		m_alFilters.add(new MultiIDFilter(alPatientID));
		return this;
	}
	
	public class MultiIDFilter implements SearchDB.FilterPatient {
		private ArrayList<String> alPatientID;
		
		public MultiIDFilter(ArrayList<String> ids) {alPatientID = ids;}

		@Override
		public boolean accept(Patient pat) {return accept(pat, null);}

		@Override
		public boolean accept(Patient pat, DBFile file) {
			// An exact, case-sensitive match, unlike IDFilter. The caller's list is kept, not
			// copied, so later changes to it change the result.
			return alPatientID.contains(pat.getValue(Patient.Field.ID));
		}
	}

	public DBFilters addAgeFilter(String startAge, String endAge) {
		m_alFilters.add(new AgeFilter(startAge, endAge));
		return this;
	}
	
	public class AgeFilter implements SearchDB.Filter {
		private int m_ageStartInput;
		private int m_ageEndInput;
		
		public AgeFilter(int start, int end) {
			m_ageStartInput = start;
			m_ageEndInput = end;
		}

		public AgeFilter(String start, String end) {
			this(Integer.parseInt(start), Integer.parseInt(end));
		}
		
		@Override
		public boolean accept(Patient pat, DBFile file) {
			int age = pat.getAgeWhenRecorded(file);
			return m_ageStartInput <= age && age <= m_ageEndInput;
		}
		
	}
	
	public DBFilters addStudyFilter(String study) {
		m_alFilters.add(new StudyFilter(study));
		return this;
	}
	
	public class StudyFilter implements SearchDB.Filter {
		private String m_studyInput;
		
		public StudyFilter(String input) {m_studyInput = input;}
		
		@Override
		public boolean accept(Patient pat, DBFile file) {
			// equalsIgnoreCase returns false for a null study, so a missing value never matches;
			// the PI and pathology filters below behave the same way.
			return file.isExamFile() && m_studyInput.equalsIgnoreCase(file.getBasicExamInfo().getStudy());
		}		
	}
	
	public DBFilters addPIFilter(String pi) {
		m_alFilters.add(new PhysicianFilter(pi));
		return this;
	}
	
	public class PhysicianFilter implements SearchDB.Filter {
		private String m_PIInput;
		
		public PhysicianFilter(String input) {m_PIInput = input;}
		
		@Override
		public boolean accept(Patient pat, DBFile file) {
			return file.isExamFile() && m_PIInput.equalsIgnoreCase(file.getBasicExamInfo().getPI());
		}
		
	}
	
	public DBFilters addPathologyFilter(String input) {
		m_alFilters.add(new PathologyFilter(input));
		return this;
	}
	
	public class PathologyFilter implements SearchDB.Filter {
		private String m_pathologyInput;
		
		public PathologyFilter(String input) {m_pathologyInput = input;}
		
		@Override
		public boolean accept(Patient pat, DBFile file) {
			return file.isExamFile() && m_pathologyInput.equalsIgnoreCase(file.getBasicExamInfo().getPathology());
		}
		
	}
	
	public DBFilters addExamDateFilter(Date startDate, Date endDate) {
		m_alFilters.add(new ExamDateFilter(startDate, endDate));
		return this;
	}
	
	public class ExamDateFilter implements SearchDB.Filter {
		private Date m_examDateStartInput;
		private Date m_examDateEndInput;
		
		public ExamDateFilter(Date startDate, Date endDate){
			m_examDateStartInput = startDate;
			m_examDateEndInput = endDate;
		}
		
		@Override
		public boolean accept(Patient pat, DBFile file) {
			// Compares the exam date truncated to midnight with the raw bounds, inclusive at both
			// ends. An end bound of midnight on day D accepts any exam on D, while a start bound
			// of 10:00 on D rejects every exam on D.
			return m_examDateStartInput.getTime() <= file.getExamDate().getTime() && file.getExamDate().getTime() <= m_examDateEndInput.getTime();
		}
	}
	
	public DBFilters addRobotFilter(String input) {
		m_alFilters.add(new RobotFilter(input));
		return this;
	}
	
	public class RobotFilter implements SearchDB.Filter {
		private String m_robotInput;
		
		public RobotFilter(String input) {m_robotInput = input;}
		
		@Override
		public boolean accept(Patient pat, DBFile file) {
			// getRobot only yields "EP" or "EXO", so other input never matches.
			return file.isExamFile() && m_robotInput.equalsIgnoreCase(file.getBasicExamInfo().getRobot());
		}
	}
	
	/**
	 * An empty list accepts everything; otherwise filters run in insertion order and stop at the
	 * first rejection.
	 */
	public boolean isAccepted(Patient pat, DBFile file) {
		if (m_alFilters.size() < 1)
			return true;
		for (SearchDB.Filter filter : m_alFilters)
			if (!filter.accept(pat, file))
				return false;
		return true;
	}

	/**
	 * Only patient-level filters are consulted, so a list holding only file filters accepts every
	 * patient.
	 */
	public boolean isAccepted(Patient pat) {
		if (m_alFilters.size() < 1)
			return true;
		for (SearchDB.Filter filter : m_alFilters) {
			if (filter instanceof SearchDB.FilterPatient)
				if (!((SearchDB.FilterPatient)filter).accept(pat))
					return false;
		}
		return true;
	}
}
