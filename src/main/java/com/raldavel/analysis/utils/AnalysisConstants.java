/*
 * Holds shared string keys for parameter groups and parameter names, which implementing classes
 * can use unqualified.
 */
package com.raldavel.analysis.utils;

public interface AnalysisConstants {
	public static final String TRIAL_FEATURES_GROUP = "TRIAL_FEATURES";
	public static final String TARGET_FEATURES_GROUP = "TARGET_FEATURES";
	/**
	 * Its value is "SET_FEATURES", the group that the trail image reads FIRST_TARGET from by its
	 * literal name.
	 */
	public static final String EXAM_FEATURES_GROUP = "SET_FEATURES";
	public static final String REPORT_FEATURES_GROUP = "REPORT_FEATURES";
	public static final String NORMAL_FEATURES_GROUP = "NORMAL_FEATURES";
	public static final String PERCENT_COMPLETE_PARAM = "PERCENT_COMPLETE";
	
	public static final String EXPERIMENT_GROUP = "EXPERIMENT";
	
	public static final String MANUFACTURER_GROUP = "MANUFACTURER";
	
	//Z Score Parameters
	public static final String ZSCORE_WEIGHTING_PREFIX = "weight."; //For selecting rows/columns to weight separately
	/**
	 * Equals ZSCORE_WEIGHTING_PREFIX followed by "default", so it also starts with the per-row and
	 * per-column weight prefix.
	 */
	public static final String ZSCORE_DEFAULT_WEIGHTING = "weight.default";
	
	//Z Score report parameters
	public static final String ZSCORE_TRIAL_COUNT = "trial_count";
}
