/*
 * Plots one patient's task score and M score across several exams over time. The constructor sorts
 * the exams by date and places each at an x position proportional to its time since the first
 * exam. It then loads each exam's analysis, takes scores from the report models, and draws them as
 * a solid black line and a dashed blue line, or as two points for a single exam. Grid lines, y
 * ticks 1–4 and month/year x ticks are added last. addMarker reuses the stored positions, so only
 * exams given to the constructor can be marked.
 */
package com.raldavel.analysis;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotLine;
import com.raldavel.analysis.graphing.PlotPoint;
import com.raldavel.analysis.graphing.PlotRect;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.util.Arm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LongitudinalGraph extends Plot {

	/**
	 * Normalized x position of each exam given to the constructor, filled before any drawing and
	 * read by addMarker.
	 */
	private HashMap<DBFile, Double> m_hmExamToLocationMap = new HashMap<>();
	
	public LongitudinalGraph(Patient pat, List<DBFile> lstExams, String title, Rectangle2D bounds) throws IOException {
		super(bounds);
		DBFile[] dbFiles = lstExams.toArray(new DBFile[0]);
		// Sorting a copy leaves the caller's list alone while date order decides the first and
		// last exam and the drawing order.
		Arrays.sort(dbFiles, Comparator.comparing(DBFile::getExamDateTime));
		if(lstExams.size() == 1)
			m_hmExamToLocationMap.put(lstExams.get(0), .5);
		else {
			long startTime = dbFiles[0].getExamDateTime().getTime();
			long endTime = dbFiles[dbFiles.length - 1].getExamDateTime().getTime();
			// Milliseconds between the earliest and latest exam; if every exam has the same
			// timestamp this is zero and the positions become NaN.
			double interval = endTime - startTime;
			double border = .025;
			for (DBFile dbf : dbFiles) {
				long examTime = dbf.getExamDateTime().getTime();
				long delta = examTime - startTime;
				// Positions run from 0.025 to 0.975; with exams on days 0, 10 and 40 the middle
				// one lands at 0.025 + 0.25 * 0.95 = 0.2625.
				m_hmExamToLocationMap.put(dbf, border + ((delta/interval) * (1 - (border * 2))));
			}
		}
		setTitle(title, 0.14);
		add(new PlotRect(0,0,1,1.64, new Color(210, 255, 210, 200), Color.black, 0, false));
		
		double[] x = new double[dbFiles.length];
		double[] mScores = new double[dbFiles.length];
		double[] taskScores = new double[dbFiles.length];
		int n=0;
		for (DBFile dbf : dbFiles) {
			// Each exam is wrapped again with the patient, its analysis is loaded through its
			// analyzer, and only the first value from getTaskScore and getMScore is plotted.
			AnalysisFile af = new AnalysisFile(pat, dbf);
			Analyzer analyzer = Analyzer.getAnalyzer(af);
			Trial results = analyzer.loadAnalysis();
			ReportModelSet models = ModelRetriever.getModelsForReport(dbf, results);
			double taskScore = models.getTaskScore(results, analyzer.getExamCSVMappers())[0];
			double mScore = models.getMScore(results, analyzer.getExamCSVMappers())[0];
			taskScores[n] = taskScore;
			mScores[n] = mScore;
			x[n] = m_hmExamToLocationMap.get(dbf);
			n++;
		}
		
		// A single exam cannot form a line, so its two scores become points instead.
		if(x.length > 1) {
			PlotGraphLine line = new PlotGraphLine(x, taskScores, .0025, Color.BLACK);
			add(line);

			line = new PlotGraphLine(x, mScores, new BasicStroke(.0025f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] { 4f, 4f }, 1.0f), Color.BLUE);
			add(line);
		} else {
			add(new PlotPoint(new Point2D.Double(x[0], taskScores[0]), Color.BLACK));
			add(new PlotPoint(new Point2D.Double(x[0], mScores[0]), Color.BLUE));
		}
		
		//Score Grid
		for (int score = 1; score < 5; score++) {
			add(new PlotLine(new Line2D.Double(0, score/5.0, 1, score/5.0), new BasicStroke(0.005f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2f, new float[] {.01f, .01f}, 0f), Color.GRAY.brighter()));
			
		}
		
		setRealXLimits(0, 1);
		setRealYLimits(0, 5);

		for (int score = 1; score < 5; score++) {
			addYAxisTick(score, 0.001, .01, Integer.toString(score), 0.12);
		}
		
		SimpleDateFormat format = new SimpleDateFormat("MMM/yyyy");
		double lastTick = -1;
		for (DBFile dbf : dbFiles) {
			// A labeled tick must be at least 0.2 past the previous labeled one; closer exams get
			// a bare tick so the dates don't overlap, e.g. positions 0.025, 0.1 and 0.3 label only
			// the first and third.
			if(m_hmExamToLocationMap.get(dbf) - lastTick < .2)
				addXAxisTick(m_hmExamToLocationMap.get(dbf), .005, .03);
			else {
				addXAxisTick(m_hmExamToLocationMap.get(dbf), .005, .03, format.format(dbf.getExamDate()), .1);
				lastTick = m_hmExamToLocationMap.get(dbf);
			}
		}

	}
	
	public void addMarker(DBFile dbf, Color color, Stroke stroke) {
		double x = m_hmExamToLocationMap.get(dbf);
		add(new PlotLine(new Line2D.Double(x, 0, x, 1), stroke, color));
	}
	
	public static void main(String[] args) throws IOException {
		Patient pat = Database.loadPatient(new File("D:\\BKIN Data\\normals\\AHC Athletes\\BKIN Dexterit-E Data\\AAG_AAG_2011080001"));
		ArrayList<DBFile> alFiles = new ArrayList<>();
		for(DBFile dbf : pat.getFiles()) {
			if(dbf.getBasicExamInfo().getArm() == Arm.LEFT && StandardTaskInfo.getStandardTaskType(dbf) == StandardTaskInfo.TASK.matching)
				alFiles.add(dbf);
		}
		LongitudinalGraph graph = new LongitudinalGraph(pat, alFiles, "Left: Arm position matching Task scores", new Rectangle2D.Double(0.1, 0.1, .85, 0.7));
		DrawingCanvas canvas = new DrawingCanvas();
		canvas.add(graph);
		canvas.show("long", 1000, 500);
	}	
}
