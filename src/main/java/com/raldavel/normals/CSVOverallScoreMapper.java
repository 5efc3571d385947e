/*
 * Produces one overall-score CSV column: the task score or the M-score, reported as a task score,
 * a z-score or a normal-CDF percentile depending on the NormalMode. getValue delegates to
 * getValueF. getValueF reads per-parameter weights from the trial's normals group, pairs each
 * weighted raw parameter mapper with its value, and hands that list to the OverallScore together
 * with the exam. Interlimb model sets take a separate path that builds dom and ndom score lists
 * from one trial holding both groups. Static helpers build weight maps and merge the weights of
 * two arms into one result.
 */
package com.raldavel.normals;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.StandardTaskInterLimbInfo;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVNumeric;
import com.raldavel.analysis.csv.CSVResultsDataMapper;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;
import com.raldavel.nms.model.ExamInfo;
import com.raldavel.nms.model.ModelSet;
import com.raldavel.nms.model.OverallScore;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.Percentile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CSVOverallScoreMapper extends CSVMapper
{
   private ExamInfo m_exam; //the details of the exam.
   private ModelSet m_modelSet; //the models used for analyzing the exam.
   private OverallScore m_overallScore; //the actual score to be calculated
   /**
    * Chooses both the OverallScore method (the task score for TASK, the z-score otherwise) and
    * whether that z-score is then mapped through the normal CDF (PERCENTILE).
    */
   private NormalMode m_mode;
   /**
    * Only entries whose title has a weight entry and whose type fits the chosen path contribute to
    * the score: CSVNumeric here, or ILCSVMapper for interlimb.
    */
   private CSVMapper[] m_parameters; //the actual raw parameters
   
   /**
    * The column title comes from the mode applied to the score's name, so the same score yields a
    * distinct column title in each mode.
    */
   CSVOverallScoreMapper(ModelReturn model, OverallScore overallScore, NormalMode mode, CSVMapper[] parameters)
   {
      super(mode.createTitle(overallScore.getName()));
      m_exam = model.getExam();
      m_modelSet = model.getModelSet();
      m_overallScore = overallScore;
      m_mode = mode;
      m_parameters = parameters;
   }
   
   @Override
   public String getValue(AnalysisFile file,Trial common, Trial results) {
      // A failed analysis yields the NO_VALUE marker instead of a number; otherwise the double is
      // formatted with Double.toString.
      if (file.analysisFailed())
         return NO_VALUE;
      return Double.toString(getValueF(results));
   }
  
   
   //this gets just the double value
   double getValueF(Trial results)
   {
      // Interlimb model sets need both dom and ndom values, which the single-argument interlimb
      // variant reads from this one trial.
      if (m_modelSet.isInterlimb())
         return getValueFInterLimb(results);
      
    //get the weights from the results
      HashMap<String,Double> zScoreWeights = getZScoreWeights(results,m_modelSet.getModelNames());
      List<OverallScore.RawScore> scores = new ArrayList<>();
      
      for (CSVMapper csv : m_parameters)
      {
         String name = csv.getTitle();
         // Mappers with no weight entry, or that are not CSVNumeric, are skipped; if none match,
         // OverallScore receives an empty list.
         if (zScoreWeights.containsKey(name) && csv instanceof CSVNumeric)
         {
            CSVNumeric zcsv = (CSVNumeric) csv;
            scores.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getValueF(results), zScoreWeights.get(csv.getTitle())));
         }
      }
      
      // PERCENTILE converts the same z-score that ZSCORE returns, so the two columns correspond
      // through the normal CDF.
      if (m_mode == NormalMode.PERCENTILE)
      {
         return Percentile.getCDFNormal(m_overallScore.getZScore(m_exam, scores));
      }
      else if (m_mode == NormalMode.ZSCORE)
      {
         return m_overallScore.getZScore(m_exam,scores);
      }
      else// (m_mode == NormalMode.TASK)
      {
         return m_overallScore.getBKINScore(m_exam,scores);
      }
   }
   
 //this gets just the double value, but for interlimb values. Each subti task will be different.
   double getValueFInterLimb(Trial resultDom, Trial resultNDom)
   {
         // Weights are read separately from each trial's NORMAL_FEATURES group, so each side can
         // carry its own weights.
         HashMap<String,Double> zScoreWeightsDom = getZScoreWeights(resultDom,m_modelSet.getModelNames());
         HashMap<String,Double> zScoreWeightsNDom = getZScoreWeights(resultNDom,m_modelSet.getModelNames());
         List<OverallScore.RawScore> scoresDom = new ArrayList<>();
         List<OverallScore.RawScore> scoresNDom = new ArrayList<>();
         ExamInfo examInfo = m_exam;
         for (CSVMapper csv : m_parameters)
         {
            String name = csv.getTitle();
            if (zScoreWeightsDom.containsKey(name) && csv instanceof CSVResultsDataMapper)
            {
               CSVResultsDataMapper zcsv = (CSVResultsDataMapper) csv;
               // For zeta models each side's raw value is divided by that side's trial_count,
               // giving a per-trial value; e.g. 12 over 4 trials gives 3. A trial count of 0 gives
               // an infinite or NaN value by double division.
               if (m_modelSet.getModel(csv.getTitle()).isZeta()) {
      
                  double domTrialCount = resultDom.getParameter("NORMAL_FEATURES", "trial_count").getNumericValue();
                  double ndomTrialCount = resultNDom.getParameter("NORMAL_FEATURES", "trial_count").getNumericValue();   

                  scoresDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getValueF(resultDom)/domTrialCount, zScoreWeightsDom.get(csv.getTitle())));
                  scoresNDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getValueF(resultNDom)/ndomTrialCount, zScoreWeightsNDom.get(csv.getTitle())));
             
                  // The exam is swapped for a dom interlimb copy with its trial count set to 1,
                  // and that copy is used for the score below; m_exam itself is left unchanged.
                  examInfo = m_exam.createForInterLimbDom();
                  examInfo.setTrialsCounts(1);
               }
               else {
               scoresDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getValueF(resultDom), zScoreWeightsDom.get(csv.getTitle())));
               scoresNDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getValueF(resultNDom), zScoreWeightsNDom.get(csv.getTitle())));
               }
            }
         }
         
         if (m_mode == NormalMode.PERCENTILE)
         {
            return Percentile.getCDFNormal(m_overallScore.getZScoreInterlimb(examInfo, scoresDom,scoresNDom));
         }
         else if (m_mode == NormalMode.ZSCORE)
         {
            return m_overallScore.getZScoreInterlimb(examInfo, scoresDom,scoresNDom);
         }
         else// (m_mode == NormalMode.TASK)
         {
            return m_overallScore.getBKINScoreInterlimb(examInfo, scoresDom,scoresNDom);
         }   
       }
   
   
   
   //interlimb score from a single result holding both the dom and ndom groups
   private double getValueFInterLimb(Trial result)
   {
      // Dom and ndom weights come from the dom.NORMAL_FEATURES and ndom.NORMAL_FEATURES groups of
      // the same trial, and only the dom map decides which parameters are included.
      HashMap<String,Double> zScoreWeightsDom = getZScoreWeights(result,m_modelSet.getModelNames(),"dom.NORMAL_FEATURES");
      HashMap<String,Double> zScoreWeightsNDom = getZScoreWeights(result,m_modelSet.getModelNames(),"ndom.NORMAL_FEATURES");
      
      List<OverallScore.RawScore> scoresDom = new ArrayList<>();
      List<OverallScore.RawScore> scoresNDom = new ArrayList<>();
      for (CSVMapper csv : m_parameters)
      {
         String name = csv.getTitle();
         if (zScoreWeightsDom.containsKey(name) && csv instanceof StandardTaskInterLimbInfo.ILCSVMapper)
         {
            StandardTaskInterLimbInfo.ILCSVMapper zcsv = (StandardTaskInterLimbInfo.ILCSVMapper) csv;
            if (m_modelSet.getModel(csv.getTitle()).isZeta()) {
               // Zeta models divide each side's value by its own trial count: index 0 of the
               // returned array is dom, index 1 is ndom.
               double[] trialCounts = CSVZScoreMapper2.getDNDTrialCounts(result);
               scoresDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getDomValueF(result)/trialCounts[0], zScoreWeightsDom.get(csv.getTitle())));
               scoresNDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getNDomValueF(result)/trialCounts[1], zScoreWeightsNDom.get(csv.getTitle())));
               // Unlike the two-trial variant, this sets the trial count on m_exam itself, so the
               // count of 1 stays on that ExamInfo for this and later calls.
               m_exam.setTrialsCounts(1);
            }
            else {
            scoresDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getDomValueF(result), zScoreWeightsDom.get(csv.getTitle())));
            scoresNDom.add(new OverallScore.RawScore(csv.getTitle(), zcsv.getNDomValueF(result), zScoreWeightsNDom.get(csv.getTitle())));
            }
         } 
      }
      
      if (m_mode == NormalMode.PERCENTILE)
      {
         return Percentile.getCDFNormal(m_overallScore.getZScoreInterlimb(m_exam, scoresDom,scoresNDom));
      }
      else if (m_mode == NormalMode.ZSCORE)
      {
         return m_overallScore.getZScoreInterlimb(m_exam, scoresDom,scoresNDom);
      }
      else// (m_mode == NormalMode.TASK)
      {
         return m_overallScore.getBKINScoreInterlimb(m_exam, scoresDom,scoresNDom);
      }   
   }
   
   /*Gets the correct z-score weights for a given set of parameters.
    * Start by giving each name in the model a weight of 1.
    * 
    * Next, if there is a weight.default value explicitly listed, default it to the
    * listed value.
    * 
    * Finally update the weights to be the value of each parameter named [weight.[key]]
    */
   public static HashMap<String,Double> getZScoreWeights(Trial results, String[] modelNames)
   {
      return getZScoreWeights(results, modelNames, "NORMAL_FEATURES");
   }
   /**
    * Weights start at 1.0, then weight.default overrides every model name, then each weight.<name>
    * parameter overrides its own name. E.g. models a and b with weight.default 0.5 and weight.a 2
    * give a=2, b=0.5. Only the first float of each parameter is read, and a missing group leaves
    * every weight at 1.0.
    */
   public static HashMap<String,Double> getZScoreWeights(Trial results, String[] modelNames, String weightsGroup)
   {
      HashMap<String,Double> ret = new HashMap<>();
      for (String name : modelNames)
      {
         ret.put(name,1.0);
      }
      if (results.containsGroup(weightsGroup))
      {
         if (results.containsParameter(weightsGroup,"weight.default"))
         {
            double defaultVal = results.getParameter(weightsGroup,"weight.default").getFloatData()[0];
            for (String name : modelNames)
            {
               ret.put(name,defaultVal);
            }
         }
         for (Parameter p : results.getGroup(weightsGroup).getParameters())
         {
            if (p.getName().startsWith("weight.") || p.getName().equalsIgnoreCase("weight.default"))
            {
               // substring(7) strips the seven-character "weight." prefix, so weight.reach becomes
               // key reach. weight.default itself also lands under key default, and explicit
               // weights for names outside the model are added as well.
               String name = p.getName().substring(7);
               ret.put(name,p.getFloatData()[0]);
            }
         }
       
      }
      return ret;
   }
   
   /**
    * @param result
    * @param arm1
    * @param arm2
    * The results file for the same standard task done on two different arms. Each may
    * have a unique normals group with different weights. This function takes the lower
    * of the two and adds it to the result. 
    */
   public static void mergeWeights(Trial result, Trial arm1, Trial arm2)
   {
      // Both arms must carry the normals group; if either lacks it, result is left unchanged.
      if (!arm1.containsGroup("NORMAL_FEATURES") || !arm2.containsGroup("NORMAL_FEATURES"))
      {
         return;
      }
      else 
      {
         // Maps each weight.* parameter name to the values found on either arm, so a name present
         // on only one arm keeps that single value.
         HashMap<String,List<Double>> hmWeights = new HashMap<>();
         for (Parameter p : arm1.getGroup("NORMAL_FEATURES").getParameters())
         {
            if (p.getName().startsWith("weight."))
            {
               if (!hmWeights.containsKey(p.getName()))
               {
                  hmWeights.put(p.getName(), new ArrayList<>());
               }
               hmWeights.get(p.getName()).add(p.getFloatData()[0]);
            }
         }
         for (Parameter p : arm2.getGroup("NORMAL_FEATURES").getParameters())
         {
            if (p.getName().startsWith("weight."))
            {
               if (!hmWeights.containsKey(p.getName()))
               {
                  hmWeights.put(p.getName(), new ArrayList<>());
               }
               hmWeights.get(p.getName()).add(p.getFloatData()[0]);
            }
         }
         // Each name gets the smallest of its values written into result's NORMAL_FEATURES group;
         // e.g. weight.x of 0.5 on arm1 and 1.0 on arm2 yields 0.5.
         for (String name : hmWeights.keySet())
         {
            double minVal = ArrayOps.min(ArrayOps.toArrayD(hmWeights.get(name)));
            result.addParameter("NORMAL_FEATURES", new Parameter(name,minVal,""));  
         }
      }
   }
}
