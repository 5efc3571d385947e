/*
 * Combines two elbow stretch test exams, one per arm, into one paired interlimb trial.
 * analyze_impl keys each file by the arm it records and picks the dominant arm from the owner's
 * handedness. It runs SpasticityAnalysis on each file and copies each non-SD feature into three
 * groups: the combined SET_FEATURES group with "dom."/"ndom." prefixes, and one unprefixed group
 * per side. It then merges score weights and stores the result through storePairedExam. CSV export
 * uses the same mapper table, preceded by a contralateral column.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.PairedFileAnalyzer;
import com.raldavel.analysis.StandardTaskInterLimbInfo;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ModelReturn;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Both right and left arms elbow stretch test files must be stored in the database for analysis
 */
public class InterlimbElbowStretchTestAnalysis extends PairedFileAnalyzer {
	/**
	 * Name under which the paired result is stored, returned by getStoredAnalysisFileName.
	 */
	public static final String strANALYSIS_FILE = "interlimb.c3d";

	/**
	 * The first file goes to the superclass as the analyzed file and the second is kept as the
	 * opposite-arm file; analyze_impl re-sorts them by recorded arm, so the argument order need
	 * not match handedness.
	 */
	public InterlimbElbowStretchTestAnalysis(DBFile domFile, DBFile ndomFile) {
		super(domFile);
		setOppositeArm(ndomFile);
	}

	/**
	 * Protected factory for the per-arm analyzer, so a subclass can substitute its own
	 * SpasticityAnalysis.
	 */
	protected SpasticityAnalysis getBaseAnalyzer(DBFile dbf) {
		return new SpasticityAnalysis(dbf);
	}

	/**
	 * One mapper table drives both the CSV columns and the feature-copy loop, so changing it
	 * changes both together.
	 */
	protected ParameterMapper[] getMappers() {
		return SpasticityAnalysis.PARAMETER_MAP;
	}

	@Override
	public CSVMapper[] getExamCSVMappers() {
		// Columns follow mapper order after the contralateral column, and SD mappers get columns
		// here even though analyze_impl skips them.
		ArrayList<CSVMapper> al = new ArrayList<>();
		// Record the file that this data came from
		al.add(new ContralateralCSVMapper());
		for (ParameterMapper mapper : getMappers())
			al.add(new StandardTaskInterLimbInfo.ILCSVMapper(mapper.m_strTitle, mapper.m_strReportGroupParamName));
		return al.toArray(new CSVMapper[0]);
	}

	@Override
	protected Trial analyze_impl() {
		Trial results = new Trial();

		try {
			// Each of the two spasticity files may be dominant or not, so it is necessary
			// to reassociate the files with the dominant and non=dominant
			HashMap<Arm, DBFile> hmExamFiles = new HashMap<>();
			// The two files must record different arms, otherwise the second put replaces the
			// first and one of the lookups below returns null.
			hmExamFiles.put(m_AnalyzeFile.getBasicExamInfo().getArm(), m_AnalyzeFile);
			hmExamFiles.put(m_oppositeArmDBF.getBasicExamInfo().getArm(), m_oppositeArmDBF);
			// Example: a right-handed owner gives dom RIGHT and ndom LEFT, so the right-arm file
			// is analyzed first whichever file was passed as domFile.
			Arm dom = m_AnalyzeFile.getOwner().getHandedness();
			Arm ndom = Arm.opposite(dom);

			// Analyze each of the two exam files and extract the data
			SpasticityAnalysis est = getBaseAnalyzer(hmExamFiles.get(dom));
			Trial domValues = est.loadAnalysis();
			est = getBaseAnalyzer(hmExamFiles.get(ndom));
			Trial ndomValues = est.loadAnalysis();

			// Put the dominant and non-dominant values in the feature parameters
			results.addGroup(new ParameterGroup("SET_FEATURES", "report values"));
			results.addGroup(new ParameterGroup("dom.SET_FEATURES", "report values"));
			results.addGroup(new ParameterGroup("ndom.SET_FEATURES", "report values"));
			for (ParameterMapper mapper : getMappers()) {
				// Mappers whose title starts with "SD" copy nothing into the groups.
				if (mapper.m_strTitle.startsWith("SD"))
					continue;
				// Values are looked up by their old c3d name but stored under the report group
				// name.
				Parameter domParam = domValues.getParameter("SET_FEATURES", mapper.m_strOldC3dName);
				Parameter ndomParam = ndomValues.getParameter("SET_FEATURES", mapper.m_strOldC3dName);
				// The type is taken from the dominant parameter alone and the non-dominant one is
				// read with the same accessor; only element 0 is kept, and a type other than FLOAT
				// or SHORT adds nothing for that mapper.
				if (domParam.getDataType() == Parameter.DataType.FLOAT) {
					results.addParameter("SET_FEATURES",
							new Parameter("dom." + mapper.m_strReportGroupParamName,
									new double[] { domParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
					results.addParameter("SET_FEATURES",
							new Parameter("ndom." + mapper.m_strReportGroupParamName,
									new double[] { ndomParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
					results.addParameter("dom.SET_FEATURES",
							new Parameter(mapper.m_strReportGroupParamName,
									new double[] { domParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
					results.addParameter("ndom.SET_FEATURES",
							new Parameter(mapper.m_strReportGroupParamName,
									new double[] { ndomParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
				} else if (domParam.getDataType() == Parameter.DataType.SHORT) {
					results.addParameter("SET_FEATURES",
							new Parameter("dom." + mapper.m_strReportGroupParamName, new int[] { domParam.getIntData()[0] },
									mapper.m_StorageUnit.toString()));
					results.addParameter("SET_FEATURES",
							new Parameter("ndom." + mapper.m_strReportGroupParamName, new int[] { ndomParam.getIntData()[0] },
									mapper.m_StorageUnit.toString()));
					results.addParameter("dom.SET_FEATURES",
							new Parameter(mapper.m_strReportGroupParamName, new int[] { domParam.getIntData()[0] },
									mapper.m_StorageUnit.toString()));
					results.addParameter("ndom.SET_FEATURES",
							new Parameter(mapper.m_strReportGroupParamName, new int[] { ndomParam.getIntData()[0] },
									mapper.m_StorageUnit.toString()));
				}
			}

			// Runs only when both exams loaded. After an IOException the analysis fails, so no
			// partial results are stored.
			mergeScoreWeights(domValues, ndomValues, results);
			storePairedExam(results);
		} catch (IOException ex) {
			Log.get().error("Error building interlimb csv data.", ex);
			// The exception message is passed as the argument of the message key, and the throw
			// means no Trial is returned for a failed run.
			throw new AnalysisException("analysis.error.encountered", new Object[] { ex.getMessage() }, ex);
		}
		return results;
	}

	@Override
	public int getCurrentAnalyisisVersion() {
		return 5;
	}

	@Override
	public String getStoredAnalysisFileName() {
		return strANALYSIS_FILE;
	}

	@Override
	protected double getPercentComplete() {
		return 1;
	}

	@Override
	protected ImageCreator getImageCreator() {
		return null;
	}

	@Override
	protected void createReportFeatures(ParameterGroup pg) {}

	@Override
	public ModelReturn getModelSet() {
		// Normals are retrieved for the analyzed file, not the opposite-arm file.
		return ModelRetriever.getNormalsInterlimb(m_AnalyzeFile);
	}
}
