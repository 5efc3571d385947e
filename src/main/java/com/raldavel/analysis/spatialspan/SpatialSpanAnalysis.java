package com.raldavel.analysis.spatialspan;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.utils.EventHelper;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.util.collections.BKINArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpatialSpanAnalysis extends Analyzer {

	/**
	 * Analysis version performed using the produced results of the Spatial span
	 * task analysis.
	 */
	private static final int ANALYSIS_VERSION = 3;

	/**
	 * The name of the file in which our analysis will be saved.
	 */
	private static final String ANALYSIS_FILE_NAME = "analysis.c3d";

	/**
	 * The results that have been calculated for all the trials of the exam
	 */
	private ArrayList<Result> m_alAllLengths = new ArrayList<Result>();

	/**
	 * The percentage complete for this analysis.
	 */
	private double m_percentComplete = 0.0;

	/**
	 * The different types of results for the Spatial Span analysis.
	 * 
	 * @see Parameter.ParameterName
	 */
	public enum SpatialSpanResult implements Parameter.ParameterName {

		TOTAL_SCORE("Total score (#)", Units.NUMBER),
		MEAN_SCORE("Mean score (#)", Units.NUMBER.derive(1)),
		TEST_TIME("Total time (s)", Units.SECONDS, Units.SECONDS.derive(0)),
		TIME_PER_TARGET("Time per target (s)", Units.SECONDS),
		LONGEST_CORRECT("Longest correct sequence (#)", Units.NUMBER, Units.NUMBER.derive(1)),
		SHORTEST_FAIL("Shortest failed sequence (#)", Units.NUMBER, Units.NUMBER.derive(1)),
		TIME_OUTS("Unfinished sequences (#)", Units.NUMBER, Units.NUMBER.derive(1));

		/**
		 * The CSV title that the parameter will be output to.
		 */
		String m_strCSVTitle;
		/**
		 * The unit in which the data will be stored
		 */
		Units m_savedUnit;
		/**
		 * The unit in which the data will be normally displayed.
		 */
		Units m_reportUnit;

		/**
		 * Constructor for the enumeration
		 * 
		 * @param strCSVTitle
		 *            the title of the column this parameter will be output
		 *            under.
		 * @param unit
		 *            the unit in which the data is both stored and displayed.
		 */
		SpatialSpanResult(String strCSVTitle, Units unit) {
			this(strCSVTitle, unit, unit);
		}

		SpatialSpanResult(String strCSVTitle, Units saveUnit, Units displayUnit) {
			m_strCSVTitle = strCSVTitle;
			m_savedUnit = saveUnit;
			m_reportUnit = displayUnit;
		}

		/**
		 * Get the title for this feature.
		 * 
		 * @return This features title.
		 */
		public String getNormalName() {
			return m_strCSVTitle;
		}

		/**
		 * Convert this SpatialSpanResult to a ParameterMapper object
		 * 
		 * @return A ParameterMapper representing this SpatialSpanResult.
		 */
		ParameterMapper toMapper() {
			return new ParameterMapper(m_strCSVTitle, this.toString(), this.toString(), "", m_savedUnit, m_reportUnit);
		}
	};

	/**
	 * The results to be reported about this test. Combined, the mappers in this
	 * array should return EXACTLY the parameters that are listed in
	 * {@link SpatialSpanResult}
	 */
	public static final ParameterMapper[] PARAMETER_MAP;
	static {
		SpatialSpanResult[] params = SpatialSpanResult.values();

		// Create each mappers from these parameters.
		PARAMETER_MAP = new ParameterMapper[params.length];
		// One mapper per enum constant, in declaration order, so adding a constant adds a CSV
		// column and a report parameter.
		for (int n = 0; n < params.length; n++) {
			PARAMETER_MAP[n] = params[n].toMapper();
		}
	}

	/**
	 * Create a Spatial Span task analysis.
	 * 
	 * @param dbf
	 *            The analysis file that has the raw exam data.
	 */
	public SpatialSpanAnalysis(DBFile dbf) {
		super(dbf);
	}

	@Override
	public CSVMapper[] getExamCSVMappers() {
		return ParameterMapper.getCSVMappers(SpatialSpanAnalysis.PARAMETER_MAP);
	}

	/**
	 * Perform the Spatial Span task's specific analysis.
	 */
	@Override
	protected Trial analyze_impl() {

		BKINArrayList<Trial> alTrials = new BKINArrayList<Trial>(Arrays.asList(m_Exam.getTrials()));

		// Remove event based trials
		TrialHelper.removeTrialsWithEvent(alTrials, "task reset");
		// Both spaced and underscored labels are removed.
		TrialHelper.removeTrialsWithEvent(alTrials, "task_reset");
		TrialHelper.removeTrialsWithEvent(alTrials, "task paused");
		TrialHelper.removeTrialsWithEvent(alTrials, "task_paused");

		// Remove all unused kinematics.
		removeUnusedKinematics(new ArrayList<String>(), true);

		// Iterates backwards so that removing a trial does not shift indices not yet visited.
		for (int n = alTrials.size() - 1; n >= 0; n--) {
			if (alTrials.get(n).getFrameCount() == 0) {
				alTrials.remove(n);
				continue;
			}

			// Remove events that are for the gaze data
			EventHelper.removeGazeEvents(alTrials.get(n));
		}

		int nTimeouts = 0;
		// These stay NaN when no scored trial succeeds or fails.
		double nLongestCorrect = Double.NaN;
		double nShortedFailed = Double.NaN;
		double totalTimeExam = 0;
		double movementTimeExam = 0;
		double totalTargetsTraced = 0;

		// Fraction of 18 trials present, so 9 usable trials give 0.5. It is set before the size
		// check, so it is recorded even when the analysis throws.
		m_percentComplete = alTrials.size() / (double) 18;

		if (alTrials.size() < 3) {
			throw new AnalysisException("not.enough.data");
		}

		int totalScore = 0;

		int idx = 0;

		// Every trial is stored for the image, but the first two are left out of all scores and
		// totals.
		for (Trial t : alTrials) {
			ScoreCalculator calc = new ScoreCalculator(t);
			calc.calculateScoreForTrial();

			// Save this data for later.
			m_alAllLengths.add(new Result(calc.success, calc.pathLen));

			if (++idx < 3)
				continue;

			if (calc.timeout)
				nTimeouts++;

			if (calc.success && (Double.isNaN(nLongestCorrect) || calc.pathLen > nLongestCorrect))
				nLongestCorrect = calc.pathLen;

			if (!calc.success && (Double.isNaN(nShortedFailed) || calc.pathLen < nShortedFailed))
				nShortedFailed = calc.pathLen;

			totalTimeExam += calc.totalTime;
			movementTimeExam += calc.movementTime;
			totalTargetsTraced += calc.pathTracedLen;
			totalScore += calc.score;
		}

		// Divides by the number of scored trials; for example, 18 trials give 16.
		double meanScore = totalScore / ((double) (alTrials.size() - 2));

		ParameterGroup pg = new ParameterGroup("SET_FEATURES", "");
		pg.add(new Parameter(SpatialSpanResult.TOTAL_SCORE, totalScore, "Total score for trials 3-18"));
		pg.add(new Parameter(SpatialSpanResult.MEAN_SCORE, meanScore, "Mean score for trials 3-18"));
		pg.add(new Parameter(SpatialSpanResult.TEST_TIME, totalTimeExam, "Total duration of the test"));
		pg.add(new Parameter(SpatialSpanResult.LONGEST_CORRECT, nLongestCorrect, "Longest successful path"));
		pg.add(new Parameter(SpatialSpanResult.SHORTEST_FAIL, nShortedFailed, "Shortest failed path"));
		pg.add(new Parameter(SpatialSpanResult.TIME_OUTS, nTimeouts, "Trails that timed out"));

		// Guards against division by zero when no targets were traced.
		double timePerTarget = (totalTargetsTraced == 0) ? Double.NaN : (movementTimeExam / totalTargetsTraced);
		pg.add(new Parameter(SpatialSpanResult.TIME_PER_TARGET, timePerTarget, "Total targets displayed during the exam"));

		Trial results = new Trial();
		results.addGroup(pg);

		return results;
	}

	/**
	 * Scores one trial from its event labels. When a label repeats, the last occurrence sets its
	 * index.
	 */
	private class ScoreCalculator {

		public Trial t;
		public int score = -1;
		public boolean success = false;					// True if the pattern was completed successfully.
		public int pathLen = -1;						// The length of the path
		public int pathTracedLen = 0;
		public double totalTime;
		public double movementTime = -1;
		public boolean timeout = false;					// True if the trial timed out

		ScoreCalculator(Trial trial) {
			t = trial;
		}

		public void calculateScoreForTrial() {

			List<ExamEvent> events = new ArrayList<ExamEvent>(Arrays.asList(t.getExamEvents()));

			int subjectStartIdx = -1;
			int successIdx = -1;
			int timeoutIdx = -1;
			int idx = 0;
			int completeIdx = -1;
			pathLen = 0;

			for (ExamEvent event : events) {
				String eventLabel = event.getLabel();

				if (eventLabel.equals("SHOW_TARGETS")) {
					// A new target display restarts the path count, so pathLen counts only code 1
					// events after the last SHOW_TARGETS.
					pathTracedLen = 0;
					pathLen = 0;
				} else if (eventLabel.equals("SUBJECT_START")) {
					subjectStartIdx = idx;
					// Traced targets are counted from the last SUBJECT_START onward.
					pathTracedLen = 0;
				} else if (eventLabel.equals("SUCCESS")) {
					successIdx = idx;
					completeIdx = idx;
				} else if (eventLabel.equals("MISTAKE")) {
					// completeIdx ends at whichever of SUCCESS, MISTAKE or TIMEOUT comes last.
					completeIdx = idx;
				} else if (eventLabel.equals("TIMEOUT")) {
					timeoutIdx = idx;
					completeIdx = idx;
				} else if (eventLabel.startsWith("Unnamed Event: code 1")) {
					pathLen++;
				} else if (eventLabel.startsWith("Unnamed Event: code 2")) {
					pathTracedLen++;
				}

				idx++;
			}

			success = (successIdx != -1);
			timeout = (timeoutIdx != -1);

			// Movement time is 0 unless both a start event and an ending event exist.
			if (completeIdx != -1 && subjectStartIdx != -1)
				movementTime = events.get(completeIdx).getTime() - events.get(subjectStartIdx).getTime();
			else
				movementTime = 0;

			// This needs at least one event; an empty event list throws IndexOutOfBoundsException.
			totalTime = events.get(events.size() - 1).getTime() - events.get(0).getTime();

			// A failed trial scores one less than its length: failing a 5-target sequence scores
			// 4.
			if (success)
				score = pathLen;
			else
				score = pathLen - 1;
		}
	}

	/**
	 * The ImageCreator for the Spatial Span Task.
	 * 
	 * @see SpatialSpanImage
	 */
	@Override
	protected ImageCreator getImageCreator() {
		return new SpatialSpanImage(m_alAllLengths);
	}

	@Override
	protected void createReportFeatures(ParameterGroup reportGroup) {
		for (ParameterMapper param : PARAMETER_MAP) {
			param.moveToReportGroup(m_results, reportGroup);
		}
	}

	@Override
	public int getCurrentAnalyisisVersion() {
		return ANALYSIS_VERSION;
	}

	@Override
	public String getStoredAnalysisFileName() {
		return ANALYSIS_FILE_NAME;
	}

	@Override
	protected double getPercentComplete() {
		return m_percentComplete;
	}

	/**
	 * An object for storing the results for a single trial. It contains a
	 * boolean indicating the success of the trial, and an integer indicating
	 * the length that the patient got to.
	 */
	public class Result {

		private boolean m_success;
		private int m_length;

		/**
		 * Creates a new Result object for an unsuccessful trial with a length
		 * of zero.
		 */
		public Result() {
			m_success = false;
			m_length = 0;
		}

		/**
		 * Creates a new TrialResult object. It takes the success of the trial
		 * and the length of the trial.
		 * 
		 * @param success
		 *            A boolean indicating if the trial was a success or a
		 *            failure.
		 * @param length
		 *            The length that the subject got to in the trial.
		 */
		public Result(boolean success, int length) {
			m_success = success;
			m_length = length;
		}

		/**
		 * Gets the success for this trial.
		 * 
		 * @return A boolean indicating a successful trial.
		 */
		public boolean isSuccess() {
			return m_success;
		}

		/**
		 * Gets the length that this trial was.
		 * 
		 * @return The length that the subject got to.
		 */
		public int getLength() {
			return m_length;
		}

		public void setLength(int length) {
			m_length = length;
		}
	}
}
