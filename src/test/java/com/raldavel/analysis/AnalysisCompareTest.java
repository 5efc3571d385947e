package com.raldavel.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AnalysisCompare (J29): a fresh analysis of each analysed exam under a folder against the stored one. */
class AnalysisCompareTest {
	@TempDir File dir;

	/**
	 * The stored reaction time of one reaching exam is made 0.5 s (the analysis gives 0.304); the
	 * same change in an exam under AADiscard is not seen, nor is an exam without analysis. The
	 * comparison ends by showing its scatter plots, so it needs a display.
	 */
	@Test
	void reportsTheColumnThatDiffersFromTheStoredAnalysis() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File root = new File(dir, "db");
		File changed = storedReactionTime(ExamBuilder.patient(root, "P1"), 0.5);
		ExamBuilder.analyse(TaskExams.matching().write(ExamBuilder.patient(root, "P1")));
		TaskExams.reaching().write(ExamBuilder.patient(root, "P1"));
		storedReactionTime(ExamBuilder.patient(new File(root, "AADiscard"), "P2"), 0.5);

		List<String> errors = AnalysisCompare.compareFolder(root);
		assertEquals(2, errors.size(), errors.toString());
		assertEquals("Reaction time (s) >> new analysis: 0.304  old-analysis: 0.5", errors.get(0));
		assertEquals("\t" + changed.getName(), errors.get(1));
	}

	/** An analysed reaching exam whose stored median reaction time is replaced by rt. */
	private static File storedReactionTime(File folder, double rt) throws Exception {
		File zip = TaskExams.reaching().write(folder);
		Trial stored = ExamBuilder.analyse(zip);
		stored.addParameter("SET_FEATURES", new Parameter("RT_p50", rt, ""));
		DBFile dbf = Database.loadFile(zip);
		TrialHelper.writeResult(dbf, stored, new AnalysisFile(dbf).getAnalyzer().getStoredAnalysisFileName());
		return zip;
	}
}
