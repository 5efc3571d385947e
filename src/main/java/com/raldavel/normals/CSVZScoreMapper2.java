package com.raldavel.normals;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.StandardTaskInterLimbInfo;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVResultsDataMapper;
import com.raldavel.exam.Trial;
import com.raldavel.nms.model.ExamInfo;
import com.raldavel.nms.model.ParameterModel;
import com.raldavel.util.math.Percentile;

/**
 * One column per parameter model, holding that parameter's z-score, or its percentile in
 * PERCENTILE mode.
 */
public class CSVZScoreMapper2 extends CSVMapper
{
   private ModelReturn m_parentSet;
   private ParameterModel m_normalModel;
   private boolean m_bOutputPercentile;
   private CSVMapper m_RawScoreProvider; /* The raw score provider is a CSV mapper that provides
   the raw score that this z-score is calculated from. In standard tasks, the numeric raw scores will implement
   CSVResultsDataMapper and can thus return a double. However, non-numeric raw data sources will need to first produce a string.
   */
   
   CSVZScoreMapper2(ModelReturn parentSet, ParameterModel model, CSVMapper rawScoreProvider, NormalMode mode)
   {
      super(mode.createTitle(model.getName()));
      m_RawScoreProvider = rawScoreProvider;
      m_parentSet = parentSet;
      m_normalModel = model;
      // Only PERCENTILE changes the output; every other mode writes the z-score.
      m_bOutputPercentile = mode == NormalMode.PERCENTILE;
   }
   
   @Override
   public String getValue(AnalysisFile file,Trial common, Trial results) {
      double zScore = getScore(results);
      // NaN, for example from an unparsable raw string, becomes NO_VALUE.
      if (Double.isNaN(zScore))
         return NO_VALUE;
      if (m_bOutputPercentile)
         return Double.toString(Percentile.getCDFNormal(zScore));
      return Double.toString(zScore);
   }
   
   private double getScore(Trial results)
   {
      double value;
      // Numeric providers give a double directly. Others are read as a string and called with null
      // file and common, so such providers must work without them.
      if (m_RawScoreProvider instanceof CSVResultsDataMapper)
      {
         value = ((CSVResultsDataMapper) m_RawScoreProvider).getValueF(results);
      }
      else 
      {
         try {
            String strVal = m_RawScoreProvider.getValue(null, null, results);
            value = Double.parseDouble(strVal);
         } catch (NumberFormatException ex)
         {
            return Double.NaN;
         }
      }
      // Interlimb zeta models ignore `value` and recompute from the dom and ndom per-trial values.
      // They are scored against an interlimb-dom exam copy with a trial count of 1.
      if (m_normalModel.getParent() != null && m_normalModel.getParent().isInterlimb() && m_normalModel.isZeta() && m_RawScoreProvider instanceof StandardTaskInterLimbInfo.ILCSVMapper)
      {
         double ilScoreToZeta = convertScoresForZetaInterlimb(results,(StandardTaskInterLimbInfo.ILCSVMapper) m_RawScoreProvider);
         ExamInfo ilInfo = m_parentSet.getExam().createForInterLimbDom();
         ilInfo.setTrialsCounts(1);
         return m_normalModel.toZScore(ilInfo,ilScoreToZeta);
      }
      return m_normalModel.toZScore(m_parentSet.getExam(),value);
   }
   
   @Override
   public String toString()
   {
      return m_normalModel.toString();
   }
   
   /**
    * @param results
    * @param ILcsv
    * @return
    * Zeta value in interlimb: the dom value per dom trial minus the ndom value per ndom trial.
    */
   private static double convertScoresForZetaInterlimb(Trial results, StandardTaskInterLimbInfo.ILCSVMapper ILcsv)
   {
      double dom = ILcsv.getDomValueF(results);
      double ndom = ILcsv.getNDomValueF(results);
      double[] trialCounts = getDNDTrialCounts(results);
      double domTrialCount = trialCounts[0];
      double ndomTrialCount = trialCounts[1];
      return dom/domTrialCount - ndom/ndomTrialCount;
  }
   /**
    * Index 0 is dom and index 1 is ndom, read from the prefixed NORMAL_FEATURES groups.
    */
   static double[] getDNDTrialCounts(Trial results) {
      double domTrialCount = results.getParameter("dom.NORMAL_FEATURES", "trial_count").getNumericValue();
       double ndomTrialCount = results.getParameter("ndom.NORMAL_FEATURES", "trial_count").getNumericValue();   return new double[] {domTrialCount,ndomTrialCount};
     
     
  }
}
