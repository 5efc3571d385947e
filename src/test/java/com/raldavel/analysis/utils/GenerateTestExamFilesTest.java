/*
 * Runs GenerateTestExamFiles on one reaching exam placed under its source folder, then checks the
 * exam it writes to the output folder: a patient file holding id=test, common.c3d as the only raw
 * entry, a graph.jpg analysis entry, and set features numbered in the order of
 * VisuallyGuidedReachingAnalysis.PARAMETER_MAP. The static folder fields are set before main runs
 * so that its output lands under the temporary folder.
 */
package com.raldavel.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;
import com.raldavel.exam.c3d.c3dReader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GenerateTestExamFiles (J29), its source and output folders pointed at a temporary folder. */
class GenerateTestExamFilesTest {
	@TempDir File dir;

	@Test
	void keepsCommonC3dAndStoresTheNumberedResults() throws Exception {
		GenerateTestExamFiles.m_TestHome = new File(dir, "in");
		GenerateTestExamFiles.m_OutputHome = new File(dir, "out");
		// On Linux the backslashes are not separators, so the whole string is a single file name
		// inside the in folder.
		File source = new File(GenerateTestExamFiles.m_TestHome, "reaching\\java_reaching_000000001\\000000001_reaching_task.zip");
		source.getParentFile().mkdirs();
		Files.move(TaskExams.reaching().write(ExamBuilder.patient(dir, "P1")).toPath(), source.toPath());

		GenerateTestExamFiles.main(new String[0]);
		assertTrue(Files.readString(new File(dir, "out/pat.dat").toPath()).contains("id=test"));
		// The output exam keeps the source exam's file name.
		DBFile dbf = Database.loadFile(new File(dir, "out/" + source.getName()));
		assertEquals(List.of("common.c3d"), dbf.listRawDataFiles());
		assertTrue(dbf.listAnalysisFiles().contains("graph.jpg"));
		Trial results = c3dReader.readAnalysisC3D(dbf, "set_features.c3d");
		ParameterMapper[] map = VisuallyGuidedReachingAnalysis.PARAMETER_MAP;
		// Each SET_FEATURES entry, under its old c3d name, holds its 1-based place in the map:
		// map[0] holds 1, map[1] holds 2, and so on.
		for (int n = 0; n < map.length; n++)
			assertEquals(n + 1, results.getParameter("SET_FEATURES", map[n].m_strOldC3dName).getNumericValue(), map[n].m_strTitle);
		// TARGET_FEATURES carries two units per map entry.
		assertEquals(2 * map.length, results.getParameter("TARGET_FEATURES", "UNITS").getStringData().length);
	}
}
