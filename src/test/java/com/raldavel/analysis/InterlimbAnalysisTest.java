package com.raldavel.analysis;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.util.Arm;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A right-handed subject's right (dominant) and left exams of one task, joined by the interlimb analyses. */
class InterlimbAnalysisTest {
	@TempDir File dir;

	/** The right arm reaches in 0.5 s, the left in 0.6 s (peak speeds 1.875 * 0.1 m / duration). */
	@Test
	void reachingAndVisualReverse() throws Exception {
		File folder = ExamBuilder.patient(dir, "P1");
		for (boolean bReverse : new boolean[] {false, true}) {
			File right = TaskExams.reaching(bReverse, Arm.RIGHT, 0.5).write(folder), left = TaskExams.reaching(bReverse, Arm.LEFT, 0.6).write(folder);
			Trial r = interlimb(bReverse ? "visualreverse" : "reaching", right, left);
			assertEquals(0.5, value(r, "dom.movement.time"), 0.01);
			// the slower reach's ends stay under the speed threshold a little longer
			assertEquals(0.6, value(r, "ndom.movement.time"), 0.02);
			assertEquals(0.375, value(r, "dom.max.speed"), 1e-3);
			assertEquals(0.3125, value(r, "ndom.max.speed"), 1e-3);
			assertEquals(0.3, value(r, "ndom.reaction.time"), 0.01);
			// the CSV column: dominant less non-dominant
			assertEquals(value(r, "dom.movement.time") - value(r, "ndom.movement.time"),
					new StandardTaskInterLimbInfo.ILCSVMapper("", "movement.time").getValueF(r), 1e-9);
			assertEquals(left.getName(), r.getParameter("SET_FEATURES", PairedFileAnalyzer.CONTRALATERAL_EXAM_FILE).getStringData()[0]);
		}
	}

	/** Elbow stretches as in SpasticityAnalysisTest: the right arm's flexion is caught, the left arm's is not. */
	@Test
	void elbowStretch() throws Exception {
		File folder = ExamBuilder.patient(dir, "P1");
		File right = TaskExams.spasticity(Arm.RIGHT, 1.0, 0.75, 2, 0.6, 1.5).write(folder);
		File left = TaskExams.spasticity(Arm.LEFT, 1.0, 1, 2, 0.6, 1.5).write(folder);
		Trial r = interlimb("spasticity", right, left);
		assertEquals(Math.PI / 2 - 0.8965, value(r, "dom.600_FLEX_CATCH_ANGLE"), 0.02);
		assertEquals(Double.POSITIVE_INFINITY, value(r, "ndom.600_FLEX_CATCH_ANGLE"));
		assertEquals(1.875 / 1.5, value(r, "ndom.1500_FLEX_MAX_VELOCITY"), 0.01);
	}

	/**
	 * The task's interlimb info as the filter of a database analysis: it takes only the dominant
	 * exam, paired with the other arm's, and the pair's analysis is stored with it.
	 */
	Trial interlimb(String type, File dom, File ndom) throws Exception {
		StandardTaskInfo info = Arrays.stream(StandardTaskInterLimbInfo.getTaskInfo()).filter(i -> i.getType().equals(type)).findFirst().get();
		List<AnalysisFile> files = AnalyzeFile.analyzeDB(dir.getPath(), false, info);
		assertEquals(1, files.size());
		assertTrue(files.get(0).m_bSuccess);
		assertEquals(dom.getName(), files.get(0).m_dbFile.getName());
		return c3dReader.readAnalysisC3D(files.get(0).m_dbFile, "interlimb.c3d");
	}
}
