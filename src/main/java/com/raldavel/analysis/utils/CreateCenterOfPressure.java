package com.raldavel.analysis.utils;

import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;
import com.raldavel.resources.Strings;
import com.raldavel.util.math.Percentile;

/**
 * This class calculates the center of pressure given a trial's force plate information.
 */
public class CreateCenterOfPressure {
	/**
	 * Height of the Force plate
	 */
	private static final double ZOffset = 0.0471;
	
	/**
	 * Shift in metres, applied to plate 2 only when it reports the same centre as plate 1.
	 */
	private static final double FORCE_PLATE_SEPARATION = 0.470;
	
	public static void addCOP(Trial trial) {
		/*
		 * To Calculate for one side of the body:
		 * x = CENTER_X - (M_Y + (F_X * OFFSET)) / F_Z
		 * y = -CENTER_Y + (M_X - (F_Y * OFFSET)) / F_Z
		 */
		
		if (trial.containsKinematics("FP1_FX")) {
			// Each plate is handled on its own, and a plate needs FX, FY, FZ, MX and MY once FX is
			// present.
			addCOP(trial, 1);
		}
		if (trial.containsKinematics("FP2_FX")) {
			addCOP(trial, 2);
		}
	}
	
	private static void addCOP(Trial trial, int plateID) {
		double[] Fx = trial.getKinematics("FP" + plateID + "_FX").getValues();
		double[] Fy = trial.getKinematics("FP" + plateID + "_FY").getValues();
		double[] Fz = trial.getKinematics("FP" + plateID + "_FZ").getValues();
		double[] Mx = trial.getKinematics("FP" + plateID + "_MX").getValues();
		double[] My = trial.getKinematics("FP" + plateID + "_MY").getValues();
		
		double[] x = new double[Fx.length];
		double[] y = new double[Fx.length];
		
		double centerX = 0, centerY = 0;
		if (trial.containsParameter("ACCESSORIES", "FORCE_PLATE_" + plateID + "_CENTER_X")) {
			centerX = trial.getParameter("ACCESSORIES", "FORCE_PLATE_" + plateID + "_CENTER_X").getFloatData()[0];
			centerY = trial.getParameter("ACCESSORIES", "FORCE_PLATE_" + plateID + "_CENTER_Y").getFloatData()[0];
			
			//If both plates share the same center, shift plate 2 by the plate separation
			if (plateID == 2) {
				if (trial.getParameter("ACCESSORIES", "FORCE_PLATE_2_CENTER_X").getFloatData()[0] == 
					trial.getParameter("ACCESSORIES", "FORCE_PLATE_1_CENTER_X").getFloatData()[0] &&
					trial.getParameter("ACCESSORIES", "FORCE_PLATE_2_CENTER_Y").getFloatData()[0] == 
					trial.getParameter("ACCESSORIES", "FORCE_PLATE_1_CENTER_Y").getFloatData()[0]) {
					// Moves the centre by the separation toward the other side. For example, -0.2
					// becomes 0.27 and 0.2 becomes -0.27.
					centerX = (centerX < 0) ? centerX + FORCE_PLATE_SEPARATION 
											: centerX - FORCE_PLATE_SEPARATION;
				}
			}
		}
		// Returning here skips both the Fz percentile and the COP channels for this plate, even
		// though the centre has already been read.
		if (!trial.containsParameter("ACCESSORIES", "FORCE_PLATE_" + plateID + "_TYPE")) {
			//For older data with no force plate type
			return;
		}
		// Only plate types starting with "NDI" get the height correction. Other types use the
		// moments unchanged.
		double zOffest = trial.getParameter("ACCESSORIES", "FORCE_PLATE_" + plateID + "_TYPE").getStringData()[0].startsWith("NDI") ? ZOffset : 0;
		
		for (int n = 0; n < Fx.length; n++) {
			/*
			 * If we are receiving too little pressure then we are not actually
			 * on the force plate, therefore the center of pressure
			 * is placed at the plate center
			 * 
			 * Fz is negative when pushing down hard.
			 */
			if (Fz[n] > -40) {
				// Samples with less than 40 downward force go to the plate centre. This also
				// avoids dividing by an Fz near zero.
				x[n] = centerX;
				y[n] = -centerY;
				continue;
			}
			
			double mX = Mx[n] - (Fy[n]*zOffest);
			double mY = My[n] + (Fx[n]*zOffest);
			// For example, with centre 0, zOffest 0, My=10 and Fz=-500, x = 0 - 10/(-500) = 0.02
			// m.
			x[n] = centerX - (mY/Fz[n]);
			y[n] = -centerY + (mX/Fz[n]);
		}
		
		//Median vertical force
		trial.addParameter("COP", 
				new Parameter("Fz" + plateID + "_p50", 
						Percentile.percentiles(Fz, new double[]{50}),
						"Force Z mean"));
		
		//Add in COP to the trial.
		String strDesc = Strings.getString("center.of.pressure.x");
		// Channel names carry the plate number, for example "Force plate 2: COP X".
		String name = String.format("Force plate %d: COP X", plateID);
		trial.addKinematics(new Kinematics(name, x, strDesc, "m", true));
		
		strDesc = Strings.getString("center.of.pressure.y");
		name = String.format("Force plate %d: COP Y", plateID);
		trial.addKinematics(new Kinematics(name, y, strDesc, "m", true));
	}
}
