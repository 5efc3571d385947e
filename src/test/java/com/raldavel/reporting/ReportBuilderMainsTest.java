/*
 * Builds exams with ExamBuilder and TaskExams and moves each one to the relative path a report
 * builder's main reads. It then runs all those mains in one child JVM, through Mains.java with
 * this class as the entry point, in the temporary folder. The child must exit with status 0. After
 * that, each report is found in tmp/ by its file-name prefix and checked by ReportCreatorTest.text
 * as letter size.
 */
package com.raldavel.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.exam.TaskExams;
import com.raldavel.util.Arm;
import com.raldavel.util.Mains;

import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J25: each report builder's main, run in a working directory that holds built exams under the
 * names the main reads (on Linux its Windows paths are plain file names), writes its report into
 * tmp/. The mains then open it with Desktop, which fails without a desktop; that is the host's part.
 */
class ReportBuilderMainsTest {
	@TempDir File dir;

	@Test
	void mainsWriteTheirReports() throws Exception {
		File pat = ExamBuilder.patient(new File(dir, "patients"), "P1");
		place(TaskExams.trails(false).write(pat), "junittests/analysis_tests/trailmaking/000000003_trail_making.zip");
		place(TaskExams.trails(true).write(pat), "junittests/analysis_tests/trailmaking/000000001_trail_making.zip");
		place(TaskExams.spatialSpan().write(pat), "junittests\\analysis_tests\\spatialspan\\SS_2013-10-07_14-17-09.zip");
		place(TaskExams.matching().write(pat), "junittests/analysis_tests/matching/000000001_match_exam.zip");
		place(TaskExams.matching().write(pat), "junittests/analysis_tests/matching/000000005_match_exam.zip");
		// The reaching builder reads two exams, so two copies of the same reaching exam are
		// placed.
		place(TaskExams.reaching().write(pat), "G:\\Official DB's - Feb 2018\\reaching-ro8t-ep\\ACK_ACK_1518\\1518_2014-02-26_13-43-42.zip");
		place(TaskExams.reaching().write(pat), "G:\\Official DB's - Feb 2018\\reaching-ro8t-ep\\ACK_ACK_1518\\1518_2014-02-26_13-36-36.zip");
		place(TaskExams.visualReverse().write(pat), "junittests/analysis_tests/visualreverse/520624700_2014-08-19_09-53-42.zip");
		place(TaskExams.visualReverse().write(pat), "junittests/analysis_tests/visualreverse/520624700_2014-08-19_09-58-24.zip");

		place(ReportCreatorTest.objectHit(TASK.object_hit).write(pat), "F:\\bad subjects\\ATG_ATG_1592\\1592_2014-05-20_05-14-36.zip");
		place(ReportCreatorTest.objectHit(TASK.hit_avoid).write(pat), "F:\\bad subjects\\CRD_CRD_115\\115_2011-06-09_11-25-56.zip");
		place(TaskExams.ballOnBarTimeoutAndDrops().write(pat), "junittests\\analysis_tests\\ballonbar\\BOB_2014-03-13_11-48-51.zip");
		// Everything before the forward slash becomes one directory name on Linux, and the exam
		// files go inside it.
		String spasticity = "e:\\BKIN Data\\Pathologicals\\spasticity\\KSA_KSA_17/220400571_2012-12-20_";
		// One left-arm and one right-arm exam with differing parameters.
		place(TaskExams.spasticity(Arm.LEFT, 1.0, 1, 2, 0.6, 1.5).write(pat), spasticity + "11-30-50.zip");
		place(TaskExams.spasticity(Arm.RIGHT, 1.0, 0.75, 2, 0.6, 1.5).write(pat), spasticity + "11-37-24.zip");
		place(TaskExams.verification(4, 1.02, 0.97, 1.01).write(pat), "C:\\code\\trunk\\Verification\\Analysis_Code\\0_2018-07-26_13-17-07.zip");
		place(TaskExams.verification(4, 1.02, 0.97, 1.01).write(pat), "C:\\code\\trunk\\Verification\\Analysis_Code\\0_2018-07-26_13-18-05.zip");

		// Names relative to com.raldavel.reporting, which main prepends.
		String[] mains = {"trails.TrailsReportBuilder", "spatialspan.SpatialSpanReportBuilder", "matching.ArmPositionMatchingReportBuilder",
				"reaching.ReachingReportBuilder", "visualreverse.VisualReverseReportBuilder", "objecthit.ObjectHitReportBuilder",
				"objecthit.ObjectHitAndAvoidReportBuilder", "ballonbar.BallOnBarReportBuilder", "spasticity.SpasticityReportBuilder",
				"verification.VerificationReportBuilder"};
		// Status 0 means no main failed except through HeadlessException.
		assertEquals(0, Mains.java(dir, ReportBuilderMainsTest.class, mains).waitFor());
		String[] written = new File(dir, "tmp").list();
		// The ball-on-bar prefix has no dash; orElseThrow fails the test when a report is missing.
		for (String prefix : new String[] {"trails-", "ss-", "match-", "reach-", "rvgr-", "oh-", "oha-", "bob", "spasticity-", "verify-"}) {
			File pdf = new File(dir, "tmp/" + Arrays.stream(written).filter(n -> n.startsWith(prefix)).findFirst().orElseThrow());
			ReportCreatorTest.text(Files.readAllBytes(pdf.toPath()), PDRectangle.LETTER);
		}
	}

	private void place(File exam, String name) throws Exception {
		File to = new File(dir, name);
		// Creates nested folders; a name with no forward slash has the temporary folder itself as
		// its parent.
		to.getParentFile().mkdirs();
		// Moved rather than copied, so the exam leaves the patient folder.
		Files.move(exam.toPath(), to.toPath());
	}

	/**
	 * Runs the named mains (classes under com.raldavel.reporting) in turn; a main's failure to open
	 * its report without a desktop is passed over, any other failure ends the run with status 1.
	 */
	public static void main(String[] classes) throws Exception {
		for (String c : classes) {
			try {
				// Invoked on null because main is static; the cast to Object passes the empty
				// array as the single argument instead of spreading it as varargs.
				Class.forName("com.raldavel.reporting." + c).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (InvocationTargetException ex) {
				System.out.println(c + ": " + ex.getCause());
				// Exiting with 1 skips the remaining mains, and the parent's waitFor sees the
				// failure.
				if (!(ex.getCause() instanceof HeadlessException))
					System.exit(1);
			}
		}
	}
}
