package com.raldavel.analysis.reaching;

/**
 * Only NO_ERROR marks a trial as valid in the posture statistics.
 */
public enum ReachingErrors
{
	NO_ERROR,
	nERR_NO_START_TIME,
	nERR_NO_T2ON,

	ERROR_TIMEOUT,
	ERROR_NO_HAND_IN_T1,
	ERROR_NO_HAND_IN_T2,
	ERROR_NO_T1_OUT,
	ERROR_TOO_SLOW,

	ERROR_TOO_FAST_POST_T2ON, // finished too fast
	ERR_T2ON_MISSING, // couldn't calculate t2on
	ERROR_TOO_FAST, // moved through target too quickly
	ERROR_FALSE_START
}
