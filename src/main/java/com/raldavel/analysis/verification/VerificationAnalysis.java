/*
 * Runs a verification exam. It loads every trial, adds derived channels, and stops with an error
 * when the first trial shows too little hand movement. It then runs a series of checks that each
 * compare two signals that should agree: commanded vs measured motor torque, recorded joint
 * velocity vs velocity from the differentiated angle, and the angle channel vs the primary encoder
 * angle. On EP robots it also compares applied end-point force with the force sensor reading. Each
 * check fits a regression slope between its two signals and stores 100 × (slope − 1) as a
 * parameter in the SET_FEATURES group of m_results. Frame timing and subject display settings are
 * stored alongside. analyze_impl fixes the call order: the trial list must be filled and the
 * SET_FEATURES group created before any examine method runs.
 */
package com.raldavel.analysis.verification;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.utils.DeriveChannels;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.SystemEvent;
import com.raldavel.exam.Trial;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.ButterworthFilter;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Extends Analyzer. The overrides supply the version, stored file name, CSV mappers, image creator
 * and report grouping, while analyze_impl does the computation.
 */
public class VerificationAnalysis extends Analyzer {

	public static final int ANALYSIS_VERSION = 5;
	public static final String strANALYSIS_FILE = "analysis.c3d";

	/**
	 * Trial list filled by analyze_impl and read by every check; the methods that read index 0
	 * rely on the emptiness test made there.
	 */
	private BKINArrayList<Trial> alTrials;

	/**
	 * Named results of the analysis. Each constant carries the CSV column title and the unit it is
	 * saved with, and serves as the parameter name when its value is added to SET_FEATURES.
	 */
	public static enum VerificationResult implements Parameter.ParameterName {
		// Frame rate and display data
		TOTAL_FRAMES("Total frames",                    Units.NUMBER),
		SUBJECT_DISPLAY_FREQUENCY("Subject display refresh rate",  Units.NUMBER_2DECS),
		SUBJECT_DISPLAY_RESOLUTION("Subject display resolution",  Units.BLANK),
		DROPPED_FRAMES("Frames dropped",                Units.NUMBER),
		FRAME_DROP_PERCENT("% of total frames dropped", Units.PERCENT),

		// Motor Torque data
		M1_DIFF_PERCENT("M1 cmd vs rec",                Units.PERCENT),
		M2_DIFF_PERCENT("M2 cmd vs rec",                Units.PERCENT),

		// Velocity data
		L1_VELOCITY_DIFF_PERCENT("L1 velocity vs position diff", Units.PERCENT),
		L2_VELOCITY_DIFF_PERCENT("L2 velocity vs position diff", Units.PERCENT),

		// Primary vs secondary encoder data
		L1_ENCODER_DIFF_PERCENT("L1 primary vs secondary",      Units.PERCENT),
		L2_ENCODER_DIFF_PERCENT("L2 primary vs secondary", 		Units.PERCENT),

		// FT Sensor Data
		FT_SENSOR_DIFF_PERFENT("FT Sensor diff to CMD force",   Units.PERCENT),
		;

		String m_strCSVTitle;
		Units m_savedUnit;

		VerificationResult(String strCSVTitle,Units saveUnit) {
			m_strCSVTitle = strCSVTitle;
			m_savedUnit = saveUnit;
		}

		/**
		 * Passes the CSV title, then the constant's name twice, an empty string, and the same unit
		 * twice.
		 */
		ParameterMapper toMapper() { return new ParameterMapper(m_strCSVTitle, this.toString(), this.toString(), "", m_savedUnit, m_savedUnit); }
	}

	/**
	 * Holds one mapper per VerificationResult constant, in declaration order; it is used both for
	 * CSV export and for moving results into the report group.
	 */
	public static final ParameterMapper[] PARAMETER_MAP;
	static {
		VerificationResult[] params = VerificationResult.values();
		PARAMETER_MAP = new ParameterMapper[params.length];
		for (int n = 0 ; n < params.length ; n++) {
			PARAMETER_MAP[n] = params[n].toMapper();
		}
	}

	public VerificationAnalysis(DBFile dbf) {
		super(dbf);
	}

	/**
	 * Columns come from PARAMETER_MAP, so adding a VerificationResult constant also adds a CSV
	 * mapper.
	 */
	@Override
	public CSVMapper[] getExamCSVMappers() { return ParameterMapper.getCSVMappers(PARAMETER_MAP); }

	@Override
	protected Trial analyze_impl() {

		// Copies the trial array into a list so the checks can loop over it and index the first
		// trial.
		alTrials = new BKINArrayList<>(Arrays.asList(m_Exam.getTrials()));

		// With no trials nothing can be compared, and several later steps read trial 0 directly.
		if (alTrials.isEmpty()) {
			throw new AnalysisException("not.enough.data");
		}

		// Derived channels are added to each trial before any check reads channels by name.
		alTrials.forEach(t -> DeriveChannels.addDerived(m_Exam, t, true, true));

		// Every examine method looks this group up by name, so it must exist before they run.
		m_results.addGroup(new ParameterGroup("SET_FEATURES", ""));

		// Runs before the checks, so an exam with too little hand movement fails before any result
		// parameter is added.
		validateHandspeed();

		//Overall frame stats
		examineFrames();

		//motor torque
		examineTorques();

		//velocites
		examineVelocities();

		examinePrimaryVsSecondaryEncoders();

		// Only EP robots with a non-zero force sensor flag get an FT result; for other exams that
		// parameter is never added.
		examineFTSensors();

		storeSubjectDisplayInfo();

		return m_results;
	}

	@Override
	public int getCurrentAnalyisisVersion() { return ANALYSIS_VERSION; }

	@Override
	public String getStoredAnalysisFileName() { return strANALYSIS_FILE; }

	/**
	 * Progress is the recorded time across all trials divided by the expected time. Expected time
	 * is each trial's TP_TABLE trial time plus ramp-off time, stored in ms and converted to
	 * seconds, minus one second overall. For example, three trials of 10 s with 1 s ramp-off each
	 * give 30 + 3 − 1 = 32 s, so 16 s recorded yields 0.5.
	 */
	@Override
	protected double getPercentComplete() {
		// Verification exams are calculated purely based on how much of the expected duration has been recieved.
		double expectedTime = 0;
		double rampOffTime = 0;
		double actualTime = 0;

		// Add up all the expected times for every trial
		for (Trial t : m_Exam.getTrials()) {
			TrialHelper th = new TrialHelper(t);
			// The trial protocol index is 1-based, while the TP_TABLE column arrays are indexed
			// from 0.
			int tp = th.getTrialProtocolIdx() - 1;
			expectedTime += t.getParameter("TP_TABLE", "Trial_time").getFloatData()[tp] / 1000.0;
			rampOffTime += t.getParameter("TP_TABLE", "Ramp_off_time").getFloatData()[tp] / 1000.0;
			// Frame count divided by frame rate gives the seconds of data received for this trial.
			actualTime += t.getFrameCount() / t.getFrameRate();
		}

		// Do not go above 100%, even if we see more than expected.
		double finalNum = Math.min(1.0, actualTime / (expectedTime + rampOffTime - 1.0));

		if (finalNum >= 1)
			return 1;
		else
			return finalNum;
	}

	@Override
	protected ImageCreator getImageCreator() {
		return new VerificationImage();
	}

	/**
	 * Moves each mapped result from m_results into the report group, in PARAMETER_MAP order.
	 */
	@Override
	protected void createReportFeatures(ParameterGroup reportGroup) {
		for (ParameterMapper param : PARAMETER_MAP) {
			param.moveToReportGroup(m_results, reportGroup);
		}
	}

	/**
	 * Averages the active arm's hand speed over the first trial only, and aborts with a localized
	 * message when the mean is below 0.04 in the channel's own units.
	 */
	private void validateHandspeed() {
		double[] speed = alTrials.get(0).getKinematics((m_Exam.getActiveArm() == Arm.RIGHT ? "Right" : "Left") + "_HandSpeed").getValues();
		double meanSp = ArrayOps.mean(speed);
		if (meanSp < 0.04) {
			throw new AnalysisException(Strings.getString("verification.error.speed.low"));
		}
	}


	/**
	 * Frame and drop totals come from every exam trial through addFrameDelayInfo, which takes the
	 * running totals and returns the updated pair as [frames, drops]. Interval timing uses the
	 * start times of successive system events within each trial, converted to ms, so no interval
	 * spans two trials.
	 */
	private void examineFrames() {
		int totalFrames = 0, totalDrops = 0;
		for (Trial trial : m_Exam.getTrials()) {
			int[] returns = DeriveChannels.addFrameDelayInfo(trial, totalFrames, totalDrops);
			totalFrames = returns[0];
			totalDrops = returns[1];
		}
		// 60 Hz is assumed when the common info has no refresh rate; this value only feeds
		// EXPECTED_FRAME_TIME.
		double refreshRate = 60;
		if (m_Exam.getCommonInfo().containsParameter("VIDEO_SETTINGS", "REFRESH_RATE")){
			refreshRate = m_Exam.getCommonInfo().getParameter("VIDEO_SETTINGS", "REFRESH_RATE").getNumericValue();
		}

		// Timing
		ArrayList<Double> alTiming = new ArrayList<>();
		// Expected frame time in ms; at 60 Hz this is 1 / 60 × 1000 ≈ 16.67 ms.
		double correctFrameTime = 1.0 / refreshRate * 1000;
		for (Trial t : alTrials) {
			// Collect the intervals between consecutive frame events, in ms
			SystemEvent[] examEvents = t.getSystemEvents();
			for (int x = 1; x < examEvents.length; x++) {
				alTiming.add(1000.0*(examEvents[x].getStartEvent().getTime() - examEvents[x-1].getStartEvent().getTime()));
			}
		}

		//Add results
		ParameterGroup pg = m_results.getGroup("SET_FEATURES");
		// An empty list means no trial had two or more system events. Video info is then marked
		// absent, total frames is stored as 0, the drop values are NaN, and no timing parameters
		// are added.
		if (alTiming.size() == 0) {
			pg.add(new Parameter(VerificationResult.TOTAL_FRAMES, 0.0, "Total video frames displayed during the test."));
			pg.add(new Parameter(VerificationResult.DROPPED_FRAMES, Double.NaN, "Total video frames dropped during the test."));
			pg.add(new Parameter(VerificationResult.FRAME_DROP_PERCENT,  Double.NaN, "Percentage of frames dropped"));
			pg.add(new Parameter("CONTAINS_VIDEO_INFO", new double[] {0.0}, "1 if video information was recorded, 0 if it was not."));
		}
		else {
			double avgInterval = ArrayOps.mean(alTiming);
			double maxInterval = ArrayOps.max(alTiming);
			pg.add(new Parameter("CONTAINS_VIDEO_INFO", 1.0, "1 if video information was recorded, 0 if it was not."));
			pg.add(new Parameter("EXPECTED_FRAME_TIME", correctFrameTime, "The time a frame should have taken in ms."));
			pg.add(new Parameter(VerificationResult.TOTAL_FRAMES, totalFrames, "Total video frames displayed during the test."));
			pg.add(new Parameter(VerificationResult.DROPPED_FRAMES, totalDrops, "Total video frames dropped during the test."));
			// Stored as a plain ratio, not multiplied by 100; for example, 3 drops out of 600
			// frames gives 0.005.
			pg.add(new Parameter(VerificationResult.FRAME_DROP_PERCENT,  (double)totalDrops/totalFrames, "Percentage of frames dropped"));
			pg.add(new Parameter("MEAN_FRAME_TIME", avgInterval, "Mean interval between frames in ms."));
			pg.add(new Parameter("MAX_FRAME_TIME", maxInterval, "Max interval between frames in ms."));
		}
	}

	/**
	 * Reads the refresh rate and display size from the first trial's VIDEO_SETTINGS group. When
	 * they are absent, the rate is stored as 0 and the resolution as the string "0, 0".
	 */
	private void storeSubjectDisplayInfo() {
		ParameterGroup pg = m_results.getGroup("SET_FEATURES");

		//Get refresh rate
		double refreshVal = 0;
		int width, height;
		String resolution = "0, 0";
		if (alTrials.get(0).containsParameter("VIDEO_SETTINGS", "REFRESH_RATE"))
			refreshVal = alTrials.get(0).getGroup("VIDEO_SETTINGS").get("REFRESH_RATE").getFloatData()[0];
		if (alTrials.get(0).containsParameter("VIDEO_SETTINGS", "DISPLAY_SIZE_PELS")) {
			// DISPLAY_SIZE_PELS holds the width at index 0 and the height at index 1.
			width = alTrials.get(0).getGroup("VIDEO_SETTINGS").get("DISPLAY_SIZE_PELS").getIntData()[0];
			height = alTrials.get(0).getGroup("VIDEO_SETTINGS").get("DISPLAY_SIZE_PELS").getIntData()[1];
			resolution = width + ", " + height;
		}

		pg.add(new Parameter(VerificationResult.SUBJECT_DISPLAY_FREQUENCY, refreshVal, "Refresh rate of the subject display (Hz)."));
		pg.add(new Parameter(VerificationResult.SUBJECT_DISPLAY_RESOLUTION, resolution, "Resolution of the subject display in pixels (width, height)."));
	}


	/**
	 * For each trial, compares commanded with measured torque for both motors of the active arm.
	 * Measured torque is scaled, passed through a double-pass Butterworth filter, and regressed
	 * against the command, so a slope of 1.02 gives 2%. The means over the trials processed so far
	 * are added to SET_FEATURES on every pass of the loop, so the final pass adds the mean over
	 * all trials.
	 */
	private void examineTorques() {
		// Raw measured channels use the a1 prefix for the right arm and a2 for the left, while
		// command and recorded channels use Right or Left.
		String arm = (m_Exam.getActiveArm() == Arm.RIGHT ?  "a1" : "a2");
		String group = (m_Exam.getActiveArm() == Arm.RIGHT ? "RIGHT_KINARM" : "LEFT_KINARM");

		//Get gear ratios, multipliers
		double gearRatioM1, gearRatioM2;
		double scaling_M1, scaling_M2;

		// EP robots default to a gear ratio of 6 and other robots to 4; a MOTOR1_GEAR_RATIO or
		// MOTOR2_GEAR_RATIO parameter in the arm's group overrides the default.
		if (m_Exam.isEPRobot()) {
			gearRatioM1 = 6.0;
			gearRatioM2 = 6.0;

			if (m_Exam.getCommonInfo().containsParameter(group, "MOTOR1_GEAR_RATIO")) {
				gearRatioM1 = m_Exam.getCommonInfo().getParameter(group, "MOTOR1_GEAR_RATIO").getFloatData()[0];
			}
			if (m_Exam.getCommonInfo().containsParameter(group, "MOTOR2_GEAR_RATIO")) {
				gearRatioM2 = m_Exam.getCommonInfo().getParameter(group, "MOTOR2_GEAR_RATIO").getFloatData()[0];
			}

			// EP robot has motors flipped.
			scaling_M1 = -(3.3 * gearRatioM1 / 5.0);
			scaling_M2 = (3.3 * gearRatioM2 / 5.0);

		}
		else {
			// All non-EP robots
			gearRatioM1 = 4.0;
			gearRatioM2 = 4.0;

			if (m_Exam.getCommonInfo().containsParameter(group, "MOTOR1_GEAR_RATIO")) {
				gearRatioM1 = m_Exam.getCommonInfo().getParameter(group, "MOTOR1_GEAR_RATIO").getFloatData()[0];
			}
			if (m_Exam.getCommonInfo().containsParameter(group, "MOTOR2_GEAR_RATIO")) {
				gearRatioM2 = m_Exam.getCommonInfo().getParameter(group, "MOTOR2_GEAR_RATIO").getFloatData()[0];
			}

			if (m_Exam.getCommonInfo().containsParameter("MANUFACTURER", "SERIAL_NUMBER")) {
				String strSerial = m_Exam.getCommonInfo().getParameter("MANUFACTURER","SERIAL_NUMBER").getStringData()[0];

				// This one serial number sets both ratios to 5, overriding both the default and
				// any stored gear ratio.
				if (strSerial.equals("050901")){
					gearRatioM1 = 5.0;
					gearRatioM2 = 5.0;
				}
			}

			// With the default ratio of 4 this gives −(3.3 × 4 / 5) = −2.64 for both motors.
			scaling_M1 = -(3.3 * gearRatioM1 / 5.0);
			scaling_M2 = -(3.3 * gearRatioM2 / 5.0);

		}

		ArrayList<Double> alM1 = new ArrayList<>();
		ArrayList<Double> alM2 = new ArrayList<>();
		for (Trial trial : alTrials){
			double nFrameRate = trial.getFrameRate();
			String armName = (m_Exam.getActiveArm() == Arm.RIGHT ? "Right" : "Left");

			// Get command torque
			double[] commandedTorque = trial.getKinematics(armName + "_M1TorCMD").getValues();
			// Get recorded torque
			String chanName;
			if (trial.containsKinematics(armName + "_RecTorque_M1")){
				// "Recorded" torque variables are in N.m, but "measured" aka "MSR" variables are in hall.
				// so don't multiply N.m by hall.
				chanName = armName + "_RecTorque_M1";
				scaling_M1 = 1;
			}
			else if (trial.containsKinematics(arm + "_M1TorMSRD")){
				chanName = arm + "_M1TorMSRD";
			}
			else {
				// Fall back to the older channel name.
				chanName = arm + "_M1TorMSR";
			}
			double[] measuredTorque = trial.getKinematics(chanName).getValues();
			measuredTorque = ArrayMath.operation(measuredTorque, scaling_M1, ArrayMath.OP.MULTIPLY);
			// Filter to remove noise
			measuredTorque = new ButterworthFilter(nFrameRate, measuredTorque).doublePassFilter();
			// (slope - 1) = % difference.
			alM1.add(100 * (ArrayMath.findRegressionSlope(commandedTorque, measuredTorque, true) - 1));


			commandedTorque = trial.getKinematics(armName + "_M2TorCMD").getValues();
			// Get recorded torque
			if (trial.containsKinematics(armName + "_RecTorque_M2")){
				chanName = armName + "_RecTorque_M2";
				scaling_M2 = 1;
			}
			else if (trial.containsKinematics(arm + "_M2TorMSRD")){
				chanName = arm + "_M2TorMSRD";
			}
			else {
				chanName = arm + "_M2TorMSR";
			}

			measuredTorque = trial.getKinematics(chanName).getValues();
			measuredTorque = ArrayMath.operation(measuredTorque, scaling_M2, ArrayMath.OP.MULTIPLY);
			measuredTorque = new ButterworthFilter(nFrameRate, measuredTorque).doublePassFilter();
			alM2.add(100 * (ArrayMath.findRegressionSlope(commandedTorque, measuredTorque, true) - 1));

			ParameterGroup pg = m_results.getGroup("SET_FEATURES");
			pg.add(new Parameter(VerificationResult.M1_DIFF_PERCENT, ArrayOps.mean(alM1), "Percentage difference in command vs recorded torques on motor 1."));
			pg.add(new Parameter(VerificationResult.M2_DIFF_PERCENT, ArrayOps.mean(alM2), "Percentage difference in command vs recorded torques on motor 2."));
		}
	}


	/**
	 * For each trial and each link, compares the recorded joint velocity with velocity derived
	 * from the joint angle, then stores the mean percent difference over all trials.
	 */
	private void examineVelocities() {
		String arm = (m_Exam.getActiveArm() == Arm.RIGHT ? "Right" : "Left");

		// Lists to hold diff percent values
		ArrayList<Double> alL1 = new ArrayList<>();
		ArrayList<Double> alL2 = new ArrayList<>();

		for (Trial trial : alTrials) {
			// Get the angles, recorded velocities, and frame rate
			double[] angles = trial.getKinematics(arm + "_L1Ang").getValues();
			double[] velocities = trial.getKinematics(arm + "_L1Vel").getValues();
			double frameRate = trial.getFrameRate();

			// Calculate difference between recorded vs. determined velocities
			alL1.add(calculatePercentDiffVelocities(angles, velocities, frameRate));

			// Repeat for the second link
			angles = trial.getKinematics(arm + "_L2Ang").getValues();
			velocities = trial.getKinematics(arm + "_L2Vel").getValues();
			alL2.add(calculatePercentDiffVelocities(angles, velocities, frameRate));
		}

		// Store mean
		ParameterGroup pg = m_results.getGroup("SET_FEATURES");
		pg.add(new Parameter(VerificationResult.L1_VELOCITY_DIFF_PERCENT, ArrayOps.mean(alL1), "Percentage difference in L1 velocity vs diff of position on L1"));
		pg.add(new Parameter(VerificationResult.L2_VELOCITY_DIFF_PERCENT, ArrayOps.mean(alL2), "Percentage difference in L2 velocity vs diff of position on L2"));
	}

	/**
	 * Filters both signals, differentiates the angle by forward difference times frame rate, and
	 * trims 0.2 s from each end. It then regresses the derived velocity against the recorded one.
	 * At 1000 Hz, 200 samples go from each end, so a 5000-sample trial keeps 4600. A trial shorter
	 * than 0.4 s gives a negative array length, and the array creation throws.
	 */
	private double calculatePercentDiffVelocities(double[] angles, double[] velocities, double frameRate) {
		// Smooth
		angles = new ButterworthFilter(frameRate, angles).doublePassFilter();
		velocities = new ButterworthFilter(frameRate, velocities).doublePassFilter();

		// Calculate velocity based on change in angle.
		double[] calcVel = new double[angles.length];

		int ctr = 0;
		for (int x = 0; x < angles.length - 1; x++) {
			// Entry x holds the change over one frame. Multiplying by the frame rate converts it
			// to change per second; for example, 0.001 rad per frame at 1000 Hz is 1 rad/s.
			calcVel[ctr] = angles[x + 1] - angles[x];
			ctr++;
		}
		// Convert time, in frames, into time, in seconds.
		calcVel = ArrayMath.operation(calcVel, frameRate, ArrayMath.OP.MULTIPLY);

		// Last value has no following angle; zero it out.
		calcVel[calcVel.length - 1] = 0;

		// Trim the ends, its too noisy
		double framesToRemove = 0.2*frameRate;

		// The cast truncates the trim count; for example, 0.2 × 256 Hz = 51.2 becomes 51 frames
		// per end.
		double[] newCalcVel = new double[calcVel.length - (int)framesToRemove * 2];
		double[] newVelocities = new double[velocities.length - (int)framesToRemove * 2];

		int i = 0;
		// The same index range is copied from both arrays so paired samples stay aligned in time,
		// which needs velocities to be at least as long as angles.
		for(int x = (int)framesToRemove; x < calcVel.length - (int)framesToRemove; x++) {
			newCalcVel[i] = calcVel[x];
			newVelocities[i] = velocities[x];

			i++;
		}

		// y = mx + b from the two.
		double slope = ArrayMath.findRegressionSlope(newCalcVel, newVelocities, true);

		// M as a percent
		return 100.0 * (slope - 1);
	}

	/**
	 * Compares the angle channel, corrected by commanded torque divided by a belt stiffness, with
	 * the primary encoder angle for each link. The zero entries added first make the parameters
	 * exist even when the flag below ends the method early.
	 */
	private void examinePrimaryVsSecondaryEncoders() {
		// Default to zero difference; replaced below when a secondary encoder is present
		ParameterGroup pg = m_results.getGroup("SET_FEATURES");
		pg.add(new Parameter(VerificationResult.L1_ENCODER_DIFF_PERCENT, 0.0, "Percentage difference in L1 velocity vs diff of position on L1"));
		pg.add(new Parameter(VerificationResult.L2_ENCODER_DIFF_PERCENT, 0.0, "Percentage difference in L2 velocity vs diff of position on L2"));


		String arm = (m_Exam.getActiveArm() == Arm.RIGHT ? "Right" : "Left");
		String aVal = (m_Exam.getActiveArm() == Arm.RIGHT ? "a1" : "a2");

		// The flag is read from the first trial only, and its first int decides for the whole
		// exam.
		Parameter pTest = alTrials.get(0).getGroup((m_Exam.getActiveArm() == Arm.RIGHT ? "RIGHT" : "LEFT") + "_KINARM").get("SECONDARY_ENCODER");
		int nValue = pTest.getIntData()[0];
		if (nValue == 0)
			return;

		// Belt stiffness depends on the robot type
		double beltStiffness = 100000; // Large Stiffness makes add negligible

		if (m_Exam.isEPRobot()) {
			beltStiffness = 2200;
		}
		else if (m_Exam.isEXORobot()) {
			beltStiffness = 1000;
		}
		else if (m_Exam.isNHPRobot()) {
			beltStiffness = 400;
		}

		ArrayList<Double> alL1 = new ArrayList<>();
		ArrayList<Double> alL2 = new ArrayList<>();

		for (Trial trial : alTrials) {
			// Get Command Torque (M1)
			double[] commandedTorque = smooth(trial, arm + "_M1TorCMD");

			// Get L1 length difference caused by the torque, then add to original length
			double[] angDiff = ArrayMath.operation(commandedTorque, beltStiffness, ArrayMath.OP.DIVIDE);
			double[] angles = smooth(trial, arm + "_L1Ang");
			angles = ArrayMath.operation(angles, angDiff, ArrayMath.OP.ADD);
			// Primary encoder channels use the a1 or a2 prefix rather than Right or Left.
			double[] primaryAngles = smooth(trial, aVal + "_L1Ang_primary");

			// (m - 1) * 100 = percent difference
			alL1.add(100 * (ArrayMath.findRegressionSlope(angles, primaryAngles, true)  - 1));

			//Repeat for second link
			commandedTorque = smooth(trial, arm + "_M2TorCMD");
			angDiff = ArrayMath.operation(commandedTorque, beltStiffness, ArrayMath.OP.DIVIDE);
			angles = smooth(trial, arm + "_L2Ang");
			angles = ArrayMath.operation(angles, angDiff, ArrayMath.OP.ADD);
			primaryAngles = smooth(trial, aVal + "_L2Ang_primary");
			alL2.add(100 * (ArrayMath.findRegressionSlope(angles, primaryAngles, true)  - 1));
		}

		// Update entries as percent difference
		pg.add(new Parameter(VerificationResult.L1_ENCODER_DIFF_PERCENT, ArrayOps.mean(alL1), "Percentage difference in L1 velocity vs diff of position on L1"));
		pg.add(new Parameter(VerificationResult.L2_ENCODER_DIFF_PERCENT, ArrayOps.mean(alL2), "Percentage difference in L2 velocity vs diff of position on L2"));
	}

	/**
	 * Returns the named channel after a double-pass Butterworth filter at the trial's frame rate;
	 * it is used for both torques and angles.
	 */
	private double[] smooth(Trial trial, String strKinematics) {
		double[] commandedTorque = trial.getKinematics(strKinematics).getValues();
		ButterworthFilter bwf = new ButterworthFilter(trial.getFrameRate(), commandedTorque);
		return bwf.doublePassFilter();
	}

	/**
	 * Runs only on EP robots whose active-arm group has a non-zero FORCE_TORQUE_SENSOR flag. It
	 * adds friction channels, joins the needed channels of all trials into one Trial, and converts
	 * joint torque plus friction into end-point force through the link geometry. It then regresses
	 * the sensor force magnitude against that applied force magnitude.
	 */
	private void examineFTSensors() {
		if (!m_Exam.isEPRobot()) {
			return;
		}

		String strGroup = "RIGHT_KINARM";
		Arm arm = m_Exam.getActiveArm();
		if (arm == Arm.LEFT) {
			strGroup = "LEFT_KINARM";
		}

		if (m_Exam.getCommonInfo().containsParameter(strGroup, "FORCE_TORQUE_SENSOR")) {
			Parameter pTest = m_Exam.getCommonInfo().getParameter(strGroup, "FORCE_TORQUE_SENSOR");
			int nValue = pTest.getIntData()[0];
			if (nValue == 0) {
				return;
			}
		}
		else {
			return;
		}

		// STEP 1: Determine what % difference between force as applied minus friction vs force reported by ft sensor.

		// CALCULATE FRICTION -- doesn't modify recorded T1, just creates M1Friction when we need it.
		double frictionEstimateEP = 0.18;
		// Must run before the channels are gathered, because allData reads the M1TorFRC and
		// M2TorFRC channels that this call adds to each trial.
		addFriction(frictionEstimateEP, 0);

		Kinematics forceAppliedTotalKin = new Kinematics("force applied");
		Kinematics forceSensorTotalKin = new Kinematics("force sensor");

		// Each channel is declared first and every trial is then appended, so the arrays read
		// below span all trials in list order.
		Trial allData = new Trial();
		allData.addKinematics(new Kinematics(arm + "_L1Ang"));
		allData.addKinematics(new Kinematics(arm + "_L2Ang"));
		allData.addKinematics(new Kinematics(arm + "_M1TorCMD"));
		allData.addKinematics(new Kinematics(arm + "_M1TorFRC"));
		allData.addKinematics(new Kinematics(arm + "_M2TorCMD"));
		allData.addKinematics(new Kinematics(arm + "_M2TorFRC"));
		allData.addKinematics(new Kinematics(arm + "_FS_ForceX"));
		allData.addKinematics(new Kinematics(arm + "_FS_ForceY"));
		alTrials.forEach(t -> allData.append(t, true));

		// The frame rate and link lengths come from the first trial and are applied to the
		// combined data.
		Trial t = alTrials.get(0);
		allData.setFrameRate(t.getFrameRate());
		double L1 = t.getParameter(strGroup, "L1_L").getNumericValue();
		double L2 = t.getParameter(strGroup, "L2_L").getNumericValue();
		double[] L1Ang = allData.getKinematicsValues(arm + "_L1Ang", true);
		double[] L2Ang = allData.getKinematicsValues(arm + "_L2Ang", true);

		// Per sample, A1 to A4 form the matrix [[−L1·sin θ1, L1·cos θ1], [−L2·sin θ2, L2·cos θ2]],
		// and T1 and T2 are commanded torque plus friction torque for each motor.
		double[] A1 = ArrayMath.operation(ArrayMath.operation(L1Ang, ArrayMath.OP.SIN), -L1, ArrayMath.OP.MULTIPLY_IP);
		double[] A2 = ArrayMath.operation(ArrayMath.operation(L1Ang, ArrayMath.OP.COS), L1, ArrayMath.OP.MULTIPLY_IP);
		double[] A3 = ArrayMath.operation(ArrayMath.operation(L2Ang, ArrayMath.OP.SIN), -L2, ArrayMath.OP.MULTIPLY_IP);
		double[] A4 = ArrayMath.operation(ArrayMath.operation(L2Ang, ArrayMath.OP.COS), L2, ArrayMath.OP.MULTIPLY_IP);
		double[] T1 = ArrayMath.operation(allData.getKinematicsValues(arm + "_M1TorCMD", true), allData.getKinematicsValues(arm + "_M1TorFRC", true), ArrayMath.OP.ADD);
		double[] T2 = ArrayMath.operation(allData.getKinematicsValues(arm + "_M2TorCMD", true), allData.getKinematicsValues(arm + "_M2TorFRC", true), ArrayMath.OP.ADD);

		double[] forceAppliedX = new double[L1Ang.length];
		double[] forceAppliedY = new double[L1Ang.length];

		// Need to convert force from joint space to end-point force using the inverse Jacobian.
		for (int k = 0; k < L1Ang.length; k++) {
			RealMatrix aMat = new Array2DRowRealMatrix(new double[][] {{A1[k], A2[k]}, {A3[k],A4[k]}});
			RealMatrix tMat = new Array2DRowRealMatrix(new double[][] {{T1[k]}, {T2[k]}});

			// Invert aMat
			aMat = new LUDecomposition(aMat).getSolver().getInverse();
			// result is the 2×1 vector [Fx, Fy] for sample k.
			RealMatrix result = aMat.multiply(tMat);

			forceAppliedX[k] = result.getEntry(0, 0);
			forceAppliedY[k] = result.getEntry(1, 0);

		}

		forceAppliedTotalKin.add(new Kinematics("tmp", ArrayMath.operation(forceAppliedX, forceAppliedY, ArrayMath.OP.EUCLIDIAN_SIZE), true));
		double[] fsTotal = ArrayMath.operation(allData.getKinematicsValues(arm + "_FS_ForceX", true), allData.getKinematicsValues(arm + "_FS_ForceY", true), ArrayMath.OP.EUCLIDIAN_SIZE);
		forceSensorTotalKin.add(new Kinematics("tmp", fsTotal, true));

		// Calculate a slope between the two and return (m - 1) * 100
		double[] forceAppliedTotal = forceAppliedTotalKin.getValues();
		double[] forceSensorTotal = forceSensorTotalKin.getValues();

		// The sensor magnitude is the first series here and the applied magnitude the second,
		// whereas the torque check passes the command first.
		double forceSensorVsAppliedPercent = 100 * (ArrayMath.findRegressionSlope(forceSensorTotal, forceAppliedTotal, true) - 1);

		ParameterGroup pg = m_results.getGroup("SET_FEATURES");
		pg.add(new Parameter(VerificationResult.FT_SENSOR_DIFF_PERFENT, forceSensorVsAppliedPercent, "Percentage difference FT sensor readings vs commanded forces."));
	}

	/**
	 * Adds per-trial friction torque channels for both motors of the active arm, computed from the
	 * link velocities and filtered at the exam frame rate. The four-entry arrays repeat u and B,
	 * and only entries 0 and 1 are read. The call here uses u = 0.18 and B = 0, so only the tanh
	 * term contributes.
	 */
	private void addFriction(double u, double B) {
		double[] us = new double[4];
		double[] bs = new double[4];
		Arrays.fill(us, u);
		Arrays.fill(bs, B);


		for (Trial t : alTrials) {
			if (m_Exam.getActiveArm() == Arm.RIGHT) {
				// L1 velocity feeds motor 1 and L2 velocity feeds motor 2.
				double[] m1Friction = calculateFrictionForMotor(t.getKinematicsValues("Right_L1Vel", false), us[0], bs[0]);
				double[] m2Friction = calculateFrictionForMotor(t.getKinematicsValues("Right_L2Vel", false), us[1], bs[1]);

				// FILTER JUST TO BE SAFE.
				m1Friction = ArrayOps.filter(m_Exam.getFrameRate(), m1Friction);
				m2Friction = ArrayOps.filter(m_Exam.getFrameRate(), m2Friction);

				Kinematics m1Kin = new Kinematics("Right_M1TorFRC", m1Friction, true);
				Kinematics m2Kin = new Kinematics("Right_M2TorFRC", m2Friction, true);

				t.addKinematics(m1Kin);
				t.addKinematics(m2Kin);
			}
			else {
				double[] m1Friction = calculateFrictionForMotor(t.getKinematicsValues("Left_L1Vel", false), us[0], bs[0]);
				double[] m2Friction = calculateFrictionForMotor(t.getKinematicsValues("Left_L2Vel", false), us[1], bs[1]);

				// FILTER JUST TO BE SAFE.
				m1Friction = ArrayOps.filter(m_Exam.getFrameRate(), m1Friction);
				m2Friction = ArrayOps.filter(m_Exam.getFrameRate(), m2Friction);

				Kinematics m1Kin = new Kinematics("Left_M1TorFRC", m1Friction, true);
				Kinematics m2Kin = new Kinematics("Left_M2TorFRC", m2Friction, true);

				t.addKinematics(m1Kin);
				t.addKinematics(m2Kin);
			}
		}
	}

	/**
	 * Computes −u·tanh(100·v) − B·v per sample. The tanh term nears ±u once |v| passes about 0.03,
	 * while v = 0.01 gives −u·tanh(1) ≈ −0.76u. arg1 is modified in place before arg2 is added
	 * into it.
	 */
	private double[] calculateFrictionForMotor(double[] l1Vel, double u, double B) {
		// T1 = -u * tanh(100 * l1V) - B*l1V ;
		double[] arg1 = ArrayMath.operation(l1Vel, 100.0, ArrayMath.OP.MULTIPLY);
		ArrayMath.operation(arg1, ArrayMath.OP.TANH_IP);
		ArrayMath.operation(arg1, -u, ArrayMath.OP.MULTIPLY_IP);
		double[] arg2 = ArrayMath.operation(l1Vel, -B, ArrayMath.OP.MULTIPLY);

		return ArrayMath.operation(arg1, arg2, ArrayMath.OP.ADD_IP);
	}
}
