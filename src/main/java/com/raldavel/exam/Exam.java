/*
 * Holds one exam: its trials, the common parameter info, the source database file and its VCodes.
 * Trials are kept both in insertion order and by name, and each add or remove updates both
 * collections. Common info and VCodes are loaded from the file on first request when they were not
 * set directly. forEachTrial runs a caller-built job for each trial on a shared thread pool and
 * blocks until all of them finish.
 */
package com.raldavel.exam;

import com.raldavel.database.DBFile;
import com.raldavel.display.ExamVCodes;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Exam {

	private CommonInfo m_CommonInfo = null;
	private ArrayList<Trial> m_alTrials = new ArrayList<Trial>();
	private HashMap<String, Trial> m_hmTrialsByName = new HashMap<String, Trial>();

	private ExamVCodes m_VCodes = null;

	private DBFile m_File = null;
	private Date m_ExamStartTime = null;

	public static Exam readExam(DBFile dbfile) {
		return c3dReader.readExam(dbfile);
	}
	
	public static Exam readExam(DBFile dbfile, double fResampleFactor){
		return c3dReader.readExam(dbfile, fResampleFactor);
	}
	
	public static Exam readFileHeadersOnly(DBFile dbFile){
		return c3dReader.readHeaders(dbFile);
	}

	public Exam(){}

	public Exam(DBFile dbf){
		setFile(dbf);
	}
	
	public void setFile( DBFile dbf ){
		m_File = dbf;
		if( m_File != null ) {
			// The start time is read only when a file is given, so passing null keeps the previous
			// start time.
			m_ExamStartTime = m_File.getExamDateTime();
		}
	}

	public boolean hasFile(){
		return ( m_File != null );
	}
	
	public DBFile getFile(){
		return m_File;
	}
	
	public Date getStartTime(){
		return m_ExamStartTime;
	}
	
	public void setCommonInfo(Trial common){
		m_CommonInfo = CommonInfo.convertToCommon(common);
	}

	public CommonInfo getCommonInfo() {
		if( m_CommonInfo == null && m_File != null ) {
			ArrayList<String> names = m_File.listRawDataFiles();
			// common.c3d is preferred; without it the first raw file listed is used, so an empty
			// list makes get(0) throw.
			if( names.contains("common.c3d") ){
				setCommonInfo(c3dReader.readFromDBFile(m_File, "common.c3d"));
			}
			else{
				setCommonInfo(c3dReader.readFromDBFile(m_File, names.get(0)));
			}
		}
		return m_CommonInfo;
	}

	public void add(Trial trial) {
		m_alTrials.add(trial);
		// With a repeated name, the list keeps both trials but the map points only to the last one
		// added.
		m_hmTrialsByName.put(trial.getName(), trial);
	}

	public void removeTrial(int idx){
		Trial t = m_alTrials.remove(idx);
		// Removes the name from the map even if another trial in the list still uses that name.
		m_hmTrialsByName.remove(t.getName());
	}

	public void add(Trial[] trials){
		for( Trial t: trials ){
			add(t);
		}
	}

	public void setTrials(List<Trial> trials){
		clearTrials();
		trials.forEach(this::add);
	}
	
	public void clearTrials(){
		m_alTrials.clear();
		m_hmTrialsByName.clear();
	}

	public int getTrialCount() {
		return this.m_alTrials.size();
	}

	public Trial getTrial(String name){
		return m_hmTrialsByName.get(name);
	}
	
	public Trial getTrial(int idx) {
		return this.m_alTrials.get(idx);
	}

	public Trial[] getTrials() {
		return this.m_alTrials.toArray(new Trial[0]);
	}
	
	public boolean hasVCodes(){
		if( m_VCodes != null ){
			return m_VCodes.hasVCodes();
		}
		// Without loaded VCodes, the file is checked instead, so this call does not force them to
		// load.
		return ExamVCodes.hasVCodesStored(m_File);
	}
	
	public synchronized ExamVCodes getVCodes(){
		if( m_VCodes != null ){return m_VCodes;}
		m_VCodes = new ExamVCodes(m_File);
		return m_VCodes;
	}
	
	public synchronized void dropVCodes(){
		m_VCodes = null;
	}
	
	public Arm getActiveArm(){
		if( getCommonInfo() == null ){
			return Arm.NONE;
		}
		return getCommonInfo().getActiveArm();
	}

	public Arm[] getAvailableArms(){
		if( m_alTrials.isEmpty() ){
			return new Arm[0];
		}

		boolean bLeft = hasArm(Arm.LEFT);
		boolean bRight =  hasArm(Arm.RIGHT);
		if( bRight && bLeft ){
			return new Arm[]{Arm.RIGHT, Arm.LEFT};
		}
		if( bRight ){
			return new Arm[]{Arm.RIGHT};
		}
		if( bLeft ){
			return new Arm[]{Arm.LEFT};
		}

		return new Arm[0];
	}
	
	public boolean hasArm(Arm arm){
		Trial common = getCommonInfo();
		String strGroup = arm + "_KINARM";
		// An arm counts as present if its IS_PRESENT flag is 1, or if its group exists and holds
		// more than two parameters.
		return ( common.containsParameter(strGroup, "IS_PRESENT") && common.getParameter(strGroup, "IS_PRESENT").getIntData()[0] == 1 ) ||
			   ( common.containsGroup(strGroup) && common.getGroup(strGroup).countParameters() > 2 );
	}
		
	public boolean isEPRobot(){
		return getCommonInfo().isEP();
	}
	
	public boolean isNHPRobot(){
		return getCommonInfo().isNHP();
	}
	
	public boolean isEXORobot(){
		return getCommonInfo().isExo();
	}

	public double getFrameRate(){
		if( getTrialCount() > 0 ){
			return getTrial(0).getFrameRate();
		}
		return Double.NaN;
	}

	/**
	 * One pool is shared by all exams, with parallelism equal to the processor count minus one,
	 * but at least two.
	 */
	private static ExecutorService m_Executor = Executors.newWorkStealingPool( Math.max(2, Runtime.getRuntime().availableProcessors()-1 ) );

	public void forEachTrial(JobCreator creator){
		ArrayList<Future<Trial> > readers = new ArrayList<Future<Trial> >();
		for( Trial trial: getTrials()){
			// Executors.callable makes each future yield its trial once the job ends.
			readers.add(m_Executor.submit(Executors.callable(creator.createJob(this, trial), trial)));
		}
		for( Future<Trial> ft: readers ){
			try {
				// Waits in submission order; a failed job is logged while the others still run and
				// are awaited, so the caller never sees the exception.
				ft.get();
			}
			catch (Exception ex) {
				Log.get().error("Error multi-threading Trial operation", ex);
			}
		}
	}

	public interface JobCreator {
		Runnable createJob(Exam exam, Trial trial);
	}
}
