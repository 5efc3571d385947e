/*
 * Plots task scores for named sessions, with the sessions spaced evenly along x rather than by
 * time. The constructor maps each session's Session/Name value to an x position and draws the
 * title, a dashed reference line, y ticks 0–6 on both sides over a 0–8 range, and an x tick
 * labelled with each session name. Each later addPlotLine call adds one coloured line with circle
 * markers, looking up positions by those same names.
 */
package com.raldavel.analysis;

import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotCircle;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.database.Patient;
import com.raldavel.util.ConfigCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class LongitudinalGraph2 extends Plot {

	private HashMap<String, Double> m_hmSessionToLocationMap = new HashMap<>();
	/**
	 * Upper y limit; ticks step by 2 below it, so 8 itself gets no tick.
	 */
	private static int nMaxTaskScore = 8;
	private static double fNormalThreshold = 1.96;
	
	public LongitudinalGraph2(Patient pat, ConfigCache[]sessions, String title, Rectangle2D bounds) throws IOException {
		super(bounds);
		
		setBorderWidth(0.001);
		double border = 0.10;
		int nSessions = sessions.length;
		if(nSessions == 1)
			m_hmSessionToLocationMap.put(sessions[0].get("Session", "Name").getString(), .5);
		else {
			m_hmSessionToLocationMap.put(sessions[0].get("Session", "Name").getString(), border);
			m_hmSessionToLocationMap.put(sessions[nSessions-1].get("Session", "Name").getString(), 1 - border);
			// Sessions fill 0.1 to 0.9 evenly: with five sessions the interval is 0.2, giving 0.1,
			// 0.3, 0.5, 0.7 and 0.9. Sessions with the same name share one map entry.
			double interval = (1 - border*2) / (sessions.length-1);
			for (int nIndex = 1; nIndex < nSessions-1; nIndex++) {
				double fLoc = border + (interval * nIndex);
				m_hmSessionToLocationMap.put(sessions[nIndex].get("Session", "Name").getString(), fLoc);
			}
		}
		setTitle(title, 0.14);

		BasicStroke stroke = new BasicStroke(.002f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] { 6f, 6f }, 1.0f);
		// Dashed reference line at y = fNormalThreshold (1.96).
		add(new PlotGraphLine(new double[] { 0.02, 1 }, new double[] { fNormalThreshold, fNormalThreshold }, stroke, Color.black));
		
		setRealXLimits(0, 1);
		setRealYLimits(0, nMaxTaskScore);

		for (int score = 0; score < nMaxTaskScore ; score+=2) {
			addYAxisTick(score, 0.005, .03, new Plot.SIDE[] {SIDE.LEFT, SIDE.RIGHT}, Integer.toString(score), 0.07, Color.BLACK);
		}
		setYTitle("Task Score", 0.07, 0.1);
		
		for (ConfigCache cc : sessions) {
			String strKey = cc.get("Session", "Name").getString();
			addXAxisTick(m_hmSessionToLocationMap.get(strKey), .002, .03, strKey, .05);
		}
		setXTitle("Session", 0.07, 0.15);
	}

	/**
	 * Each name must match a constructor session or be null, and scores needs an entry per
	 * session. A null name (a session without the task) gets no point.
	 */
	public void addPlotLine(String[] sessions, double[] scores, Color col) {
		double[] x = new double[sessions.length];
		double[] y = new double[sessions.length];
		int n=0;
		for (int nSession = 0; nSession < sessions.length; nSession++) {
			if (sessions[nSession] == null)
				continue;
			// Skipped nulls don't advance n, so x and y stay packed and are cut to n before
			// plotting.
			x[n] = m_hmSessionToLocationMap.get(sessions[nSession]);
			y[n++] = scores[nSession];
		}
		
		PlotGraphLine line = new PlotGraphLine(Arrays.copyOf(x, n), Arrays.copyOf(y, n), .005, col);
		add(line);
		// Each plotted point also gets a circle in the line colour.
		for (int nIndex = 0; nIndex < n; nIndex++) {
			add(new PlotCircle(new Point2D.Double(x[nIndex], y[nIndex]), .008, col, col, 0, true));
		}

		
	}
}
