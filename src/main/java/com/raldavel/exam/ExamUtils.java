/*
 * Helpers that read arm segment lengths, work out milliseconds per frame, rescale target tables to
 * meters, and remove raw files whose names disagree with their recorded set number. Each one reads
 * its values from an exam's common info or from trial parameters.
 */
package com.raldavel.exam;

import com.raldavel.database.DBFile;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.math.ArrayMath;

import java.io.IOException;
import java.util.ArrayList;

public class ExamUtils {
	public static class L1L2 {
		public double m_fL1;
		public double m_fL2;
		public double m_fL2PtrOffset;
		private L1L2(double L1, double L2, double L2PrtOffset){
			m_fL1 = L1;
			m_fL2 = L2;
			m_fL2PtrOffset = L2PrtOffset;
		}
	}
	public static L1L2 getL1L2Values(Exam exam, Arm arm){
		return getL1L2Values(exam.getCommonInfo(), arm);
	}

	public static L1L2 getL1L2Values(CommonInfo commonInfo, Arm arm){
		double fL1;
		double fL2;
		double fL2PtrOffset;
		// EP robots store the lengths in the arm's own group and have no pointer offset; other
		// robots read arm-prefixed entries from CALIBRATION.
		if( commonInfo.isEP() ){
			fL1 = commonInfo.getParameter(arm+"_KINARM","L1_L").getFloatData()[0];
			fL2 = commonInfo.getParameter(arm+"_KINARM","L2_L").getFloatData()[0];
			fL2PtrOffset = 0.0;
		}
		else{
			fL1 = commonInfo.getParameter("CALIBRATION", arm+"_L1").getFloatData()[0];
			fL2 = commonInfo.getParameter("CALIBRATION", arm+"_L2").getFloatData()[0];
			fL2PtrOffset = commonInfo.getParameter("CALIBRATION", arm+"_PTR_ANTERIOR").getFloatData()[0];
		}

		return new L1L2(fL1, fL2, fL2PtrOffset);
	}

	public static double getMSPerFrame(Trial trial){
		if( trial.containsParameter("MANUFACTURER", "SOFTWARE_VERSION" ) ){
			String version = trial.getParameter("MANUFACTURER", "SOFTWARE_VERSION" ).asString();
			// Any version text containing 3.7 uses the recorded frame rate; for example, 1000 Hz
			// gives 1.0 ms.
			if( version.contains("3.7") ) {
				return 1000.0 / trial.getFrameRate();
			}
		}
		if( trial.containsParameter("EXPERIMENT", "TASK_PROGRAM" ) ){
			String programName = trial.getParameter("EXPERIMENT", "TASK_PROGRAM").getStringData()[0] + ".dlm";
			if( StandardTaskInfo.getTaskInfo(StandardTaskInfo.TASK.object_hit).containsModelName(programName) ||
					StandardTaskInfo.getTaskInfo(StandardTaskInfo.TASK.hit_avoid).containsModelName(programName) ){
				// These two tasks use a fixed 5 ms per frame, whatever the frame rate.
				return 5.0;
			}
		}
		return 1000.0 / trial.getFrameRate();
	}

	public static void convertTargetTableToM(Exam exam){
		Trial common = exam.getCommonInfo();
		if( common.containsParameter("TARGET_TABLE", "CONVERTED_TO_M") &&
				common.getParameter("TARGET_TABLE", "CONVERTED_TO_M").getIntData()[0] == 1 ){
			return;
		}

		if( common.containsParameter("TARGET_TABLE", "Y_GLOBAL") ){
			double[] yVals = common.getParameter("TARGET_TABLE","Y_GLOBAL").getFloatData();
			// A first Y_GLOBAL value smaller than 1 in magnitude is taken to mean the table is
			// already in meters, so only the flag is set.
			if( Math.abs(yVals[0]) < 1.0 ){
                // Tables already converted to M so return early.
				common.addParameter("TARGET_TABLE", new Parameter("CONVERTED_TO_M", 1, "Have these parameters been converted to meters."));
				return;
			}
		}

		final String[] parameters = new String[] {"X", "Y", "X_GLOBAL", "Y_GLOBAL", "VRAD", "LRAD", "RADIUS", "RAD", "WIDTH", "HEIGHT"};
		for( String strName:parameters ){
			if( common.containsParameter("TARGET_TABLE", strName) ){
				Parameter currentVals = common.getParameter("TARGET_TABLE", strName);
				// Scales by 0.01, so 25.0 becomes 0.25; the flag set at the end stops a second
				// call from scaling again.
				double[] vals = ArrayMath.operation(currentVals.getFloatData(), 0.01, ArrayMath.OP.MULTIPLY);
				Parameter newVals = new Parameter(strName, vals, currentVals.getDescription());
				common.addParameter("TARGET_TABLE", newVals);

				for( Trial t: exam.getTrials() ) {
					// The same new parameter replaces the entry in every trial, so the trials
					// match the common info.
					t.addParameter("TARGET_TABLE", newVals);
				}
			}
		}

		common.addParameter("TARGET_TABLE", new Parameter("CONVERTED_TO_M", 1, "Have these parameters been converted to meters."));
	}

	public static void resetFileName(DBFile dbf){
		if( !dbf.isExamFile() ){
			return;
		}

		Log.get().info("Resetting file name for: " + dbf );
		Exam exam = Exam.readFileHeadersOnly(dbf);
		ArrayList<String> alRemoveFiles = new ArrayList<>();
		for( Trial t: exam.getTrials() ){
			String name = t.getName();
			// Names need at least three underscore-separated parts whose first part is an integer;
			// for example, 3_a_b with SET_NUMBER 2 is removed. A non-numeric first part makes
			// parseInt throw.
			String[] parts = name.split("_");
			if( parts.length < 3 ){
				continue;
			}
			int setNum = Integer.parseInt(parts[0]);
			int recordedSetNum = t.getParameter("EXPERIMENT", "SET_NUMBER").getIntData()[0];
			if( setNum !=  recordedSetNum) {
				alRemoveFiles.add(t.getName());
			}
		}

		if( !alRemoveFiles.isEmpty() ) {
			try {
				// A backup is made before any removal; on an IOException, the remaining removals
				// are skipped and the error is logged.
				dbf.makeBackup(true);
				for (String name : alRemoveFiles) {
					dbf.removeFile(DBFile.FileType.RAW_FILE_TYPE, name);
				}
			} catch (IOException ex) {
				Log.get().error("Error correcting DBFile.", ex);
			}
		}
		// The description is reset even when nothing was removed.
		dbf.resetDescription();
	}
}
