/*
 * Prints, for eight combinations of protocol, robot type, sex and a third constructor value
 * labelled as age, the limits a catch-angle model set gives for flexion and extension max
 * deviation at the 0.6 s and 1.5 s durations, converted to degrees. main builds each case with
 * chained ExamInfo setters and passes it to checkAngles, which finds the model set and evaluates
 * four models on that exam.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.nms.model.ExamInfo;
import com.raldavel.nms.model.ModelFactory;
import com.raldavel.nms.model.ModelSet;
import com.raldavel.nms.model.ParameterModel;

import java.util.List;

public class CatchAngleDeviations {
	
	public static void main(String[] args) {
		// A new ExamInfo is built for every case, so no setting carries over from the previous
		// case. Only sex, robot type, protocol and the third constructor argument differ between
		// cases; arm, dominant arm, custom-task flag and trial count stay the same.
		ExamInfo exam = new ExamInfo("spasticity", "five speeds, three repeats.dtp", 50.0);
		exam.setRightArmExam().setExoClassic().setDomArmRight().setMale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("NON-KST, male age 50", exam);
		exam = new ExamInfo("spasticity", "five speeds, three repeats.dtp", 50.0);
		exam.setRightArmExam().setExoClassic().setDomArmRight().setFemale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("NON-KST, female age 50", exam);
		exam = new ExamInfo("spasticity", "2 speeds, 5 repeats, true mass.dtp", 50.0);
		exam.setRightArmExam().setExoClassic().setDomArmRight().setMale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("KST Classic, male age 50", exam);
		exam = new ExamInfo("spasticity", "2 speeds, 5 repeats, true mass.dtp", 50.0);
		exam.setRightArmExam().setExoClassic().setDomArmRight().setFemale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("KST Classic, female age 50", exam);
		exam = new ExamInfo("spasticity", "2 speeds, 5 repeats, true mass.dtp", 50.0);
		exam.setRightArmExam().setExoUTS().setDomArmRight().setMale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("KST UTS, male age 50", exam);
		exam = new ExamInfo("spasticity", "2 speeds, 5 repeats, true mass.dtp", 50.0);
		exam.setRightArmExam().setExoUTS().setDomArmRight().setFemale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("KST UTS, female age 50", exam);
		
		exam = new ExamInfo("spasticity", "five speeds, three repeats.dtp", 90.0);
		exam.setRightArmExam().setExoClassic().setDomArmRight().setMale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("NON-KST, male age 90", exam);
		exam = new ExamInfo("spasticity", "five speeds, three repeats.dtp", 90.0);
		exam.setRightArmExam().setExoClassic().setDomArmRight().setFemale().setIsCustomTask(false).setTrialsCounts(5);
		checkAngles("NON-KST, female age 90", exam);
	}

	/** Checks the upper limits for various catch angles for this exam
	 */
	static void checkAngles(String title, ExamInfo exam) {
		// Takes the first model set whose name contains catch_angle; if none matches, catchModels
		// stays null and the getModel call below throws a NullPointerException.
		List<ModelSet> models = ModelFactory.listModelSets(exam, false, false);
		ModelSet catchModels = null;
		for (ModelSet ms:models)
			if (ms.getName().contains("catch_angle")) { catchModels = ms; break;}
		ParameterModel model15Flex = catchModels.getModel("1.5s-Flex max deviation (rad/s)");
		ParameterModel model15Ext = catchModels.getModel("1.5s-Extension max deviation (rad/s)");
		ParameterModel model06Flex = catchModels.getModel("0.6s-Flex max deviation (rad/s)");
		ParameterModel model06Ext = catchModels.getModel("0.6s-Extension max deviation (rad/s)");
		
		// Every model is scored with the same argument, 2.326, so the four printed values are
		// comparable; the results are in radians per second, as the model names state, and are
		// converted to degrees for printing.
		double flex15 = Math.toDegrees(model15Flex.getRawScore(exam, 2.326));
		double ext15 = Math.toDegrees(model15Ext.getRawScore(exam, 2.326));
		double flex06 = Math.toDegrees(model06Flex.getRawScore(exam, 2.326));
		double ext06 = Math.toDegrees(model06Ext.getRawScore(exam, 2.326));
		
		System.out.printf("%40s, 0.6 flex = %.1f, 0.6 ext = %.1f, 1.5 flex = %.1f, 1.5 ext = %.1f\n", title, flex06, ext06, flex15, ext15);
	}

}
