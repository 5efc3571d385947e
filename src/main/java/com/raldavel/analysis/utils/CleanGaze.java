package com.raldavel.analysis.utils;

import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Trial;

/**
 * Small class to clean gaze information
 *
 */
public class CleanGaze {
	public static final int INVALID_GAZE_LOC = -100;
	
	/**
	 * Cleans the gaze information by removing points that occur
	 * while the user is looking off the computer screen
	 */
	public static void cleanGaze(Trial trial) {
		// Only Gaze_X is checked. Gaze_Y is assumed to exist whenever Gaze_X does.
		if (!trial.containsKinematics("Gaze_X") ||
			!trial.containsParameter("VIDEO_SETTINGS", "DISPLAY_SIZE_M"))
		{
			//Missing gaze data or display size.
			return;
		}
		
		double[] x = trial.getKinematics("Gaze_X").getValues();
		double[] y = trial.getKinematics("Gaze_Y").getValues();
		
		boolean bHasArea = trial.containsKinematics("Gaze_PupilArea");
		double[] area = null;
		if (bHasArea) {
			area = trial.getKinematics("Gaze_PupilArea").getValues();
		}
		
		trial.getKinematics("Gaze_X").setCanBeFiltered(false);
		trial.getKinematics("Gaze_Y").setCanBeFiltered(false);
		if (bHasArea) {
			trial.getKinematics("Gaze_PupilArea").setCanBeFiltered(false);
		}
		
		double[] size = trial.getParameter("VIDEO_SETTINGS", "DISPLAY_SIZE_M").getFloatData();
		double width = size[0];
		// A display size with one value is treated as a square screen.
		double height = (size.length > 1) ? size[1] : size[0];
		
		// x is centred on 0 and y runs from 0 to height. For example, a width of 0.5 accepts x
		// from -0.25 to 0.25.
		double minX = -width/2.0;
		double maxX = width/2.0;
		for (int n = 0; n < x.length; n++) {
			// x, y and area are set invalid together so the samples stay aligned. y and area must
			// be at least as long as x.
			if (x[n] < minX || x[n] > maxX || y[n] < 0 || y[n] > height || x[n] == INVALID_GAZE_LOC) {
				x[n] = Kinematics.getInvalidValue();
				y[n] = Kinematics.getInvalidValue();
				if (area != null) {
					area[n] = Kinematics.getInvalidValue();
				}
			}
		}
	}
}
