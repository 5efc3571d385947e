/*
 * Finds and records the paired exam for an analysis (the other arm's exam, or the other trail
 * type, taken on the same day on the same model), so subclasses can analyse both sides together.
 * The pair is either set by the caller or resolved lazily: first from a stored "paired_file.txt"
 * entry, then by scanning the owner's exam files with a PairFinder and keeping the candidate
 * closest in time. The partner's name is written back into the analysis files, and hasAnalysis
 * treats a missing or different stored name as out of date. Subclasses call storePairedExam and
 * mergeScoreWeights to copy the partner's identity and weightings into their results.
 */
package com.raldavel.analysis;

import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.trails.TrailAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.collections.BKINArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public abstract class PairedFileAnalyzer extends Analyzer 
{
	private static final String PAIRED_FILE_NAME = "paired_file.txt";
	/**
	 * Partner exam. It is null until setOppositeArm or getOppositeArmExamFile fills it, and the
	 * write and freshness checks below read the field directly.
	 */
	protected DBFile m_oppositeArmDBF = null;

	protected PairedFileAnalyzer(DBFile dbf) {
		super(dbf);
	}

	public void setOppositeArm(DBFile dbf) {
		m_oppositeArmDBF = dbf;
	}
	
	@Override
	public boolean hasAnalysis() throws IOException 
	{
		// If version is wrong, then regenerate
    	ArrayList<String> alAnalysisNames = m_AnalyzeFile.listAnalysisFiles();
    	if (!alAnalysisNames.contains("analysis_version.txt")) 
    		return false;
    	String version = new String(m_AnalyzeFile.readAnalysisFile("analysis_version.txt"));
    	if (!version.equals(Integer.toString(getCurrentAnalyisisVersion()))) 
    		return false;
    	
    	// If the paired file has been removed or is different, regenerate
    	if (!alAnalysisNames.contains(PAIRED_FILE_NAME))
    		return false;
    	// With no partner known yet, the mere presence of a stored pair name is enough to keep the
    	// existing analysis. The name is only compared once a partner has been set or resolved.
    	if (m_oppositeArmDBF == null)
    		return true;
    	String pairedFileName = new String(m_AnalyzeFile.readAnalysisFile(PAIRED_FILE_NAME));
    	return pairedFileName.equals(m_oppositeArmDBF.getName());
	}
	
	@Override
	protected void addExtraAnalysisFilesBeforeWriting(DBFile.EntryList writeData)
	{
		// Only the field is read here, not the lazy getter, so nothing is written unless a partner
		// was already set or resolved.
		if (m_oppositeArmDBF == null)
			return;
		
		// Paired file name
		writeData.add(PAIRED_FILE_NAME, m_oppositeArmDBF.getName().getBytes());
	}
	 
    protected void storePairedExam(Trial results)
    {
    	DBFile oppArm = getOppositeArmExamFile();
    	// With no partner, both parameters still get added, holding CSVMapper.NO_VALUE. Exports
    	// then show an explicit blank instead of a missing column.
    	String description = oppArm == null ? CSVMapper.NO_VALUE : oppArm.getDescription();
    	String name = oppArm == null ? CSVMapper.NO_VALUE : oppArm.getName();

        results.addParameter("SET_FEATURES", new Parameter(CONTRALATERAL_EXAM_DESC, description,
        		"Contralateral arm used to calculate catch angle"));
        results.addParameter("SET_FEATURES", new Parameter(CONTRALATERAL_EXAM_FILE, name,
        		"Contralateral arm used to calculate catch angle"));
    }
    
    static public final String CONTRALATERAL_EXAM_DESC = "CONTRALATERAL_EXAM_DESC";
    static public final String CONTRALATERAL_EXAM_FILE = "CONTRALATERAL_EXAM_FILE";

	public DBFile getOppositeArmExamFile()
    {
    	// Resolves the partner once and caches it. Later calls, and hasAnalysis, then use this
    	// result.
    	if (m_oppositeArmDBF == null)
    		m_oppositeArmDBF = getOppositeArmExamFile(m_AnalyzeFile);

    	return m_oppositeArmDBF;
    }

    /**
     * Copies NORMAL_FEATURES from each side into dom.NORMAL_FEATURES and ndom.NORMAL_FEATURES;
     * the dominant side is also copied into NORMAL_FEATURES.
     */
	protected void mergeScoreWeights(Trial domValues,
            Trial ndomValues, Trial results) 
	{
		ParameterGroup domGroup = domValues.getGroup("NORMAL_FEATURES");
		ParameterGroup ndomGroup = ndomValues.getGroup("NORMAL_FEATURES");

		// Initialize the new groups
		results.addGroup(new ParameterGroup("dom."+"NORMAL_FEATURES", "dom weightings"));
		// Both groups are created even when a side has no NORMAL_FEATURES group, so the results
		// always contain them, possibly empty.
		results.addGroup(new ParameterGroup("ndom."+"NORMAL_FEATURES", "ndom weightings"));

		// Copy each side's parameters
		if (domGroup != null) {
			for (Parameter p: domGroup.getParameters()) {
				results.addParameter("NORMAL_FEATURES", p);
				results.addParameter("dom."+"NORMAL_FEATURES", p);
			}
		}
		
		if (ndomGroup != null) {
			for (Parameter p: ndomGroup.getParameters()) {
				results.addParameter("ndom."+"NORMAL_FEATURES", p);
			}
		}
	}

	public static class ContralateralCSVMapper extends CSVMapper
	{
		public ContralateralCSVMapper() {
			super("Contralateral exam");
		}

		@Override
		public String getValue(AnalysisFile file, Trial trialParams, Trial trialResults) {
			// Returns NO_VALUE when there are no results or when storePairedExam never ran for
			// them. Otherwise it returns the first string of the description parameter.
			if (trialResults == null || !trialResults.containsParameter("SET_FEATURES", CONTRALATERAL_EXAM_DESC))
				return NO_VALUE;
			return trialResults.getParameter("SET_FEATURES", CONTRALATERAL_EXAM_DESC).getStringData()[0];
		}
	}
	
	static public DBFile getOppositeArmExamFile(DBFile examFile)
    {
		// The stored name is looked up among the owner's files. If no file matches, or reading
		// fails, control falls through to a fresh search.
		if (examFile.listAnalysisFiles().contains(PAIRED_FILE_NAME)) {
			String pairedFileName;
			try {
				pairedFileName = new String(examFile.readAnalysisFile(PAIRED_FILE_NAME));
				for (DBFile dbf: examFile.getOwner().getFiles()) {
					if (dbf.getName().equals(pairedFileName)) {
						return dbf;
					}
				}
			} catch (IOException e) {
				// The read failure is only traced and then treated like a missing entry, so the
				// fallback search still runs.
				Log.get().trace("Error finding paired file", e);
			}
		}
		
		// The fallback always uses the opposite-arm rule, even for trail-making exams. Only the
		// one-argument overload picks the finder by task.
		return searchForClosestPartner(examFile, new OppositeArmFinder());
    }
	
	public static DBFile searchForClosestPartner(DBFile dbFile) {
		StandardTaskInfo.TASK task = StandardTaskInfo.getStandardTaskType(dbFile);
		if (task == StandardTaskInfo.TASK.trail_making)
			return searchForClosestPartner(dbFile, new TrailsExamFinder());
		else
			return searchForClosestPartner(dbFile, new OppositeArmFinder());
	}
	
	public static DBFile searchForClosestPartner(DBFile dbFile, PairFinder finder)
	{
		BKINArrayList<DBFile> alCandidateExams = new BKINArrayList<DBFile>();
		
		for(DBFile dbf: dbFile.getOwner().getFiles())
		{
			// Only exam files can be candidates. The base file never passes either finder, because
			// each one requires a different arm or a different trail type.
			if (!dbf.isExamFile())
				continue;
			
			if (!finder.isPair(dbFile, dbf))
				continue;
			
			alCandidateExams.add(dbf);
		}
		
		long examTime = dbFile.getExamDateTime().getTime();
		if (alCandidateExams.size() > 1)
			Log.get().warn("Multiple match candidates found for "+dbFile.getName());
		
		// Keep whichever of the last two candidates is closer in time until one remains
		while(alCandidateExams.size() > 1) {
			// Example: the base exam is at 10:00 and the last two candidates are at 9:00 (delta 60
			// min) and 10:30 (delta 30 min). The 9:00 one is dropped. On equal deltas, the
			// candidate read through get(-1) is kept.
			long timeDelta1 = Math.abs(examTime - alCandidateExams.get(-1).getExamDateTime().getTime());
			long timeDelta2 = Math.abs(examTime - alCandidateExams.get(-2).getExamDateTime().getTime());
			if (timeDelta1 <= timeDelta2)
				alCandidateExams.remove(-2);
			else
				alCandidateExams.remove(-1);
		}
		
		// Returns null when no file qualified.
		return alCandidateExams.isEmpty() ? null : alCandidateExams.get(0);
	}
	
	abstract static class PairFinder {
		abstract boolean isPair(DBFile base, DBFile potentialPair);
	}
	
	public static class OppositeArmFinder extends PairFinder
	{
		@Override
		boolean isPair(DBFile base, DBFile potentialPair) {
			// Pairs match on the same exam date and model but on a different arm.
			String model = base.getBasicExamInfo().getModel();
        	Date examDay = base.getExamDate();
        	Arm examArm = base.getBasicExamInfo().getArm();
        	return potentialPair.getExamDate().equals(examDay)
        			&& !examArm.equals(potentialPair.getBasicExamInfo().getArm())
        			&& model.equals(potentialPair.getBasicExamInfo().getModel());
		}
	}
	
	public static class TrailsExamFinder extends PairFinder {
		@Override
		boolean isPair(DBFile base, DBFile potentialPair) {
			// Trail exams pair on the same date and model with a different trail type. The arm is
			// not compared.
			String model = base.getBasicExamInfo().getModel();
        	Date examDay = base.getExamDate();
        	return potentialPair.getExamDate().equals(examDay)
        			&& model.equals(potentialPair.getBasicExamInfo().getModel())
        			&& TrailAnalysis.getTrailType(base) != TrailAnalysis.getTrailType(potentialPair);
		}
	}
}
