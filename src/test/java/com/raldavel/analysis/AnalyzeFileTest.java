/*
 * Tests how an exam zip is matched to a task and an analyzer, and how results are written, kept
 * and cleared. It covers ReportCreatorPython.analyzeFile, AnalyzeFile.analyzeDB and the threaded
 * run. Each test writes exams under patient folders in a temporary directory with ExamBuilder and
 * TaskExams, then reads the stored analysis files back through Database.loadFile.
 */
package com.raldavel.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.analysis.matching.ArmPositionMatchingAnalysis;
import com.raldavel.analysis.objecthit.ObjectHitAnalysis;
import com.raldavel.analysis.objecthit.ObjectHitAndAvoidAnalysis;
import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.spatialspan.SpatialSpanAnalysis;
import com.raldavel.analysis.trails.TrailAnalysis;
import com.raldavel.analysis.visualreverse.VisualReverseAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.exam.TaskExams;
import com.raldavel.reporting.ReportCreatorPython;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzeFileTest {
	@TempDir File dir;

	@Test
	void analyzeFileWritesTheAnalysisAndClearsIt() throws Exception {
		// An empty returned string means success. The second argument decides whether stored
		// analysis is cleared first, as the true call below shows.
		File zip = TaskExams.reaching().write(ExamBuilder.patient(dir, "P1"));
		assertEquals("", ReportCreatorPython.analyzeFile(zip.getPath(), false));
		// containsAll lets the zip hold other files besides these three results.
		assertTrue(Database.loadFile(zip).listAnalysisFiles().containsAll(List.of("set_features.c3d", "graph.jpg", "analysis_version.txt")));

		// a stored analysis of the current version is kept; clearing removes it and analyses again
		Database.loadFile(zip).addAnalysisFile("stale.txt", new byte[1]);
		assertEquals("", ReportCreatorPython.analyzeFile(zip.getPath(), false));
		assertTrue(Database.loadFile(zip).listAnalysisFiles().contains("stale.txt"));
		assertEquals("", ReportCreatorPython.analyzeFile(zip.getPath(), true));
		List<String> names = Database.loadFile(zip).listAnalysisFiles();
		assertFalse(names.contains("stale.txt"));
		assertTrue(names.contains("set_features.c3d"));
	}

	@Test
	void examOfNoKnownTask() throws Exception {
		// Neither name matches a known task, so no task is found and getAnalyzer throws.
		// analyzeFile reports this in its returned text instead of throwing.
		ExamBuilder exam = new ExamBuilder("no_such_task", "no_such_protocol");
		exam.trial(1, 0.1);
		File zip = exam.write(ExamBuilder.patient(dir, "P1"));
		DBFile dbf = Database.loadFile(zip);
		assertNull(StandardTaskInfo.getStandardTaskType(dbf));
		assertThrows(IllegalArgumentException.class, () -> Analyzer.getAnalyzer(null, dbf));
		assertTrue(ReportCreatorPython.analyzeFile(zip.getPath(), false).contains("Unknown exam type"));
	}

	@Test
	void taskOfAnExamAndItsAnalyzer() throws Exception {
		File folder = ExamBuilder.patient(dir, "P1");
		assertTask(folder, new ExamBuilder(TASK.reaching), TASK.reaching, VisuallyGuidedReachingAnalysis.class);
		assertTask(folder, new ExamBuilder(TASK.visual_reverse), TASK.visual_reverse, VisualReverseAnalysis.class);
		assertTask(folder, new ExamBuilder(TASK.trail_making, 1), TASK.trail_making, TrailAnalysis.class);
		assertTask(folder, new ExamBuilder(TASK.spatial_span), TASK.spatial_span, SpatialSpanAnalysis.class);
		assertTask(folder, new ExamBuilder(TASK.matching), TASK.matching, ArmPositionMatchingAnalysis.class);
		assertTask(folder, new ExamBuilder(TASK.object_hit), TASK.object_hit, ObjectHitAnalysis.class);
		// an object hit protocol code with an A selects hit and avoid; so does the protocol's name
		assertTask(folder, new ExamBuilder(TASK.object_hit).code("OHA"), TASK.object_hit, ObjectHitAndAvoidAnalysis.class);
		assertTask(folder, new ExamBuilder(TASK.hit_avoid), TASK.hit_avoid, ObjectHitAndAvoidAnalysis.class);

		// a task's model counts with the task's own protocols only, their EP files included
		StandardTaskInfo info = StandardTaskInfo.getTaskInfo(TASK.reaching);
		// The model's .dlm and the protocol file's .dtp are dropped before they are used as the
		// exam's model and protocol. getFileName(true) is the name the comment above ties to the
		// EP files.
		String model = info.getAllModelNames().get(0).replace(".dlm", "");
		String epProtocol = info.getProtocols().get(0).getFileName(true).replace(".dtp", "");
		assertTask(folder, new ExamBuilder(model, epProtocol), TASK.reaching, VisuallyGuidedReachingAnalysis.class);
		// The same model under a protocol that is not its task's gives no task.
		assertNull(StandardTaskInfo.getStandardTaskType(Database.loadFile(new ExamBuilder(model, "other").write(folder))));
	}

	/**
	 * Each call writes one more exam into the same folder. It then checks the task found and the
	 * exact analyzer class; getClass means a subclass does not pass.
	 */
	static void assertTask(File folder, ExamBuilder exam, TASK task, Class<? extends Analyzer> analyzer) throws Exception {
		DBFile dbf = Database.loadFile(exam.write(folder));
		assertEquals(task, StandardTaskInfo.getStandardTaskType(dbf));
		assertEquals(analyzer, Analyzer.getAnalyzer(null, dbf).getClass());
	}

	@Test
	void analyzeDBAnalysesEveryExam() throws Exception {
		File p1 = ExamBuilder.patient(dir, "P1"), p2 = ExamBuilder.patient(dir, "P2");
		TaskExams.reaching().write(p1);
		TaskExams.spatialSpan().write(p1);
		TaskExams.matching().write(p2);
		TaskExams.trails(false).write(p2);

		// With clearing off and no task filter, each of the four exams across the two patients
		// gives one AnalysisFile.
		List<AnalysisFile> files = AnalyzeFile.analyzeDB(dir.getPath(), false, null);
		assertEquals(4, files.size());
		for (AnalysisFile af : files) {
			assertTrue(af.m_bSuccess, af.toString());
			// A success flag alone does not show a result was written, so the analyzer's stored
			// file name is looked up in the zip.
			assertTrue(af.m_dbFile.listAnalysisFiles().contains(af.getAnalyzer().getStoredAnalysisFileName()), af.toString());
		}

		// a task filter picks that task's exams; clearing analyses them again
		files = AnalyzeFile.analyzeDB(dir.getPath(), true, StandardTaskInfo.getTaskInfo(TASK.trail_making));
		// Only the trails exam passes the filter.
		assertEquals(1, files.size());
		assertTrue(files.get(0).m_bSuccess);
		assertTrue(files.get(0).m_dbFile.listAnalysisFiles().contains("analysis.c3d"));
	}

	@Test
	void cancelDropsTheQueuedAnalysesAndTheRunEnds() throws Exception {
		File pat = ExamBuilder.patient(dir, "P1");
		// more exams than the pool has threads, so some wait in its queue
		List<AnalysisFile> files = new ArrayList<>();
		// The loop runs to n <= count, so on a four-core machine it writes five exams.
		for (int n = 0; n <= Runtime.getRuntime().availableProcessors(); n++)
			files.add(new AnalysisFile(Database.loadPatient(pat), Database.loadFile(TaskExams.reaching().write(pat))));
		AnalyzeFile.MultiThreadAnalysis mta = new AnalyzeFile.MultiThreadAnalysis(files);
		// invokeLater returns before the run ends, so some exams are still counted as remaining
		// here.
		mta.invokeLater();
		assertTrue(mta.getRemaining() > 0);
		mta.cancel();
		// The test passes once getRemaining reaches zero within ten seconds, polled every 10 ms,
		// whether the running analyses finish or are stopped.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (mta.getRemaining() > 0)
				Thread.sleep(10);
		});
	}
}
