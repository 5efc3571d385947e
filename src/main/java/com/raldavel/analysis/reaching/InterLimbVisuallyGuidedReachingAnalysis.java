/*
 * Builds a paired report from two stored reaching analyses, one per arm. It picks the dominant
 * file by the owner's handedness, loads each file's stored analysis, and copies the first value of
 * every mapped parameter whose title does not start with SD. Each value is written three times:
 * with a dom. or ndom. prefix in SET_FEATURES, and unprefixed in dom.SET_FEATURES or
 * ndom.SET_FEATURES. The CSV mappers apply the same SD filter, and the result then goes to
 * score-weight merging and paired storage.
 */
package com.raldavel.analysis.reaching;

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

public class InterLimbVisuallyGuidedReachingAnalysis extends PairedFileAnalyzer
{
	public static final String strANALYSIS_FILE = "interlimb.c3d";

	/**
	 * The first file is the analyzed one; the second is kept as the opposite-arm file read in
	 * analyze_impl.
	 */
	public InterLimbVisuallyGuidedReachingAnalysis(DBFile domFile, DBFile ndomFile)
	{
		super(domFile);
		setOppositeArm(ndomFile);
	}

	protected VisuallyGuidedReachingAnalysis getBaseAnalyzer(DBFile dbf)
	{
		return new VisuallyGuidedReachingAnalysis(dbf);
	}

	protected ParameterMapper[] getMappers()
	{
		return VisuallyGuidedReachingAnalysis.PARAMETER_MAP;
	}

	@Override
	public CSVMapper[] getExamCSVMappers()
	{
		ArrayList<CSVMapper> al = new ArrayList<CSVMapper>();
		// The contralateral mapper comes first, then one interlimb mapper per non-SD parameter, in
		// mapper order.
		al.add(new ContralateralCSVMapper());

		for (ParameterMapper mapper : getMappers())
		{
			if (!mapper.m_strTitle.startsWith("SD")) // no SD's
			{
				al.add(new StandardTaskInterLimbInfo.ILCSVMapper(mapper.m_strTitle, mapper.m_strReportGroupParamName));
			}
		}

		return al.toArray(new CSVMapper[0]);
	}

	@Override
	protected Trial analyze_impl()
	{
		Trial results = new Trial();

		try
		{
			// Keying by each file's own arm lets the dominant file be found whichever was passed
			// first; if both report the same arm, the second put replaces the first.
			HashMap<Arm, DBFile> hmExamFiles = new HashMap<Arm, DBFile>();
			hmExamFiles.put(m_AnalyzeFile.getBasicExamInfo().getArm(), m_AnalyzeFile);
			hmExamFiles.put(m_oppositeArmDBF.getBasicExamInfo().getArm(), m_oppositeArmDBF);

			// Dominance comes from the handedness of the analyzed file's owner.
			Arm dom = m_AnalyzeFile.getOwner().getHandedness();
			Arm ndom = Arm.opposite(dom);

			VisuallyGuidedReachingAnalysis vgr = getBaseAnalyzer(hmExamFiles.get(dom));
			// Both arms' stored results are loaded before any parameter is copied.
			Trial domValues = vgr.loadAnalysis();

			vgr = getBaseAnalyzer(hmExamFiles.get(ndom));
			Trial ndomValues = vgr.loadAnalysis();

			// Create our comparison values from the base analysis here
			results.addGroup(new ParameterGroup("SET_FEATURES", "report values"));
			results.addGroup(new ParameterGroup("dom.SET_FEATURES", "report values"));
			results.addGroup(new ParameterGroup("ndom.SET_FEATURES", "report values"));

			for (ParameterMapper mapper : getMappers())
			{
				if (!mapper.m_strTitle.startsWith("SD")) // no SD's
				{
					Parameter domParam = domValues.getParameter("SET_FEATURES", mapper.m_strOldC3dName);
					Parameter ndomParam = ndomValues.getParameter("SET_FEATURES", mapper.m_strOldC3dName);

					// The dominant parameter's type chooses the accessor for both arms, and only
					// element 0 is copied; types other than FLOAT and SHORT are not copied.
					if (domParam.getDataType() == Parameter.DataType.FLOAT)
					{
						results.addParameter("SET_FEATURES", new Parameter("dom." + mapper.m_strReportGroupParamName, new double[] { domParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
						results.addParameter("SET_FEATURES", new Parameter("ndom." + mapper.m_strReportGroupParamName, new double[] { ndomParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
						results.addParameter("dom.SET_FEATURES", new Parameter(mapper.m_strReportGroupParamName, new double[] { domParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
						results.addParameter("ndom.SET_FEATURES", new Parameter(mapper.m_strReportGroupParamName, new double[] { ndomParam.getFloatData()[0] }, mapper.m_StorageUnit.toString()));
					}
					else if (domParam.getDataType() == Parameter.DataType.SHORT)
					{
						results.addParameter("SET_FEATURES", new Parameter("dom." + mapper.m_strReportGroupParamName, new int[] { domParam.getIntData()[0] }, mapper.m_StorageUnit.toString()));
						results.addParameter("SET_FEATURES", new Parameter("ndom." + mapper.m_strReportGroupParamName, new int[] { ndomParam.getIntData()[0] }, mapper.m_StorageUnit.toString()));
						results.addParameter("dom.SET_FEATURES", new Parameter(mapper.m_strReportGroupParamName, new int[] { domParam.getIntData()[0] }, mapper.m_StorageUnit.toString()));
						results.addParameter("ndom.SET_FEATURES", new Parameter(mapper.m_strReportGroupParamName, new int[] { ndomParam.getIntData()[0] }, mapper.m_StorageUnit.toString()));
					}
				}
			}

			// Merging runs only after every parameter is copied, and storing comes last, after the
			// merge.
			mergeScoreWeights(domValues, ndomValues, results);
			storePairedExam(results);
		}
		catch (IOException ex)
		{
			// After an IOException the analysis fails, so no partial results are stored.
			Log.get().error("Error building interlimb csv data.", ex);
			// The IOException is logged and rethrown as AnalysisException carrying its message.
			throw new AnalysisException("analysis.error.encountered", new Object[] { ex.getMessage() }, ex);
		}
		return results;
	}

	@Override
	public int getCurrentAnalyisisVersion()
	{
		return 6;
	}

	@Override
	public String getStoredAnalysisFileName()
	{
		return strANALYSIS_FILE;
	}

	@Override
	protected double getPercentComplete()
	{
		return 1;
	}

	@Override
	protected ImageCreator getImageCreator()
	{
		// no images for the paired analysis
		return null;
	}

	/**
	 * Left empty: this paired analysis adds no report features of its own.
	 */
	@Override
	protected void createReportFeatures(ParameterGroup pg)
	{

	}

	@Override
	public ModelReturn getModelSet()
	{
		// Normals are looked up from the analyzed (first) file.
		return ModelRetriever.getNormalsInterlimb(m_AnalyzeFile);
	}
}
