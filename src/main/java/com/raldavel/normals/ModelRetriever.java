/*
 * Turns a database exam file into an ExamInfo and looks up the matching normative model sets
 * through ModelFactory, choosing the athlete or standard database from the preferred-normals
 * setting. The resulting ModelReturn is wrapped in a ReportModelSet for reports, or expanded into
 * an ordered list of CSV column mappers. That list holds four overall-score columns, a z-score
 * column per raw parameter, the matching percentile columns, then a Notes column. When no model
 * applies, placeholder mappers printing n/a keep the same titles and order. getTitlesForCSV
 * produces that layout without any lookup.
 */
package com.raldavel.normals;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.database.RobotType;
import com.raldavel.database.SEX;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.nms.model.ExamInfo;
import com.raldavel.nms.model.ModelFactory;
import com.raldavel.nms.model.ModelSet;
import com.raldavel.nms.model.ParameterModel;
import com.raldavel.resources.ReportStrings;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModelRetriever
{
   //this is mostly a wrapper class for the ModelFactory, making sure the exam data is correct
   //also handles the interlimb version
   private static ModelReturn getNormals(DBFile dbFile, Trial results, boolean bCSV)
   {
      // Built with the results, so the trial count comes from the trial rather than defaulting to
      // 1.
      ExamInfo exam = buildExamInfo(dbFile,results);
      // regular normals unless this is a custom standard exam for which normals are allowed
      if (!exam.isCustomStandard() || !StandardTaskInfo.allowNormalsForCustomStandard(dbFile))
         return getNormals(exam);
      else {
         // give warning that this exam is a custom standard exam
         NormalVariants variant = Settings.getEnum(SettingName.Analysis_Prefered_Normal_database,NormalVariants.Standard); 
         boolean bAthlete = variant == NormalVariants.Athlete;
         // Custom standard exams take the first set from ModelFactory.listModelSets instead of
         // getModelSet; an empty list makes get(0) throw IndexOutOfBoundsException.
         List<ModelSet> set = ModelFactory.listModelSets(exam, false, bAthlete);
         // The caution note key ends in .csv or .report depending on bCSV, so the note's wording
         // matches the output it is attached to.
         set.get(0).addNote(Strings.getString("csv.notes.customstandard.caution"+(bCSV ? ".csv" : ".report")));   
         return new ModelReturn(exam,set.get(0));
      }
   }
   
   /**
    * Built with null results, which sets the trial count to 1; only the set's creation string is
    * read.
    */
   public static String getModelBuildString(DBFile dbFile)
   {
     return getNormals(buildExamInfo(dbFile,null)).getModelSet().getCreatedString();
   }
   
   /**
    * Same lookup as getModelBuildString, returning the set's name instead of its creation string.
    */
   public static String getModelName(DBFile dbFile)
   {
     return getNormals(buildExamInfo(dbFile,null)).getModelSet().getName();
   }
   
   private static ModelReturn getNormals(ExamInfo exam)
   {
      NormalVariants variant = Settings.getEnum(SettingName.Analysis_Prefered_Normal_database,NormalVariants.Standard); 
      boolean bAthlete = variant == NormalVariants.Athlete;
      // The false flag selects the regular lookup, while the interlimb methods below pass true.
      return new ModelReturn(exam,ModelFactory.getModelSet(exam,false,bAthlete));
   }
   
   public static ModelReturn getNormalsInterlimb(DBFile dbFile)
   {
      NormalVariants variant = Settings.getEnum(SettingName.Analysis_Prefered_Normal_database,NormalVariants.Standard); 
      boolean bAthlete = variant == NormalVariants.Athlete;
      // The exam is built without results here, so its trial count is 1, unlike
      // getInterLimbModelsForReport, which passes the trial.
      ExamInfo exam = buildExamInfo(dbFile,null);
      return new ModelReturn(exam,ModelFactory.getModelSet(exam,true,bAthlete));
   }
   
   private static ModelReturn getNormalsInterlimb(ExamInfo exam)
   {
      NormalVariants variant = Settings.getEnum(SettingName.Analysis_Prefered_Normal_database,NormalVariants.Standard); 
      boolean bAthlete = variant == NormalVariants.Athlete;
      return new ModelReturn(exam,ModelFactory.getModelSet(exam,true,bAthlete));
   }
   
   public static ReportModelSet getModelsForReport(DBFile dbFile, Trial results)
   {
      return new ReportModelSet(getNormals(dbFile,results,false));
   }

   public static ReportModelSet getInterLimbModelsForReport(DBFile dbFile, Trial results) {
      ExamInfo exam = buildExamInfo(dbFile,results);
      return new ReportModelSet(getNormalsInterlimb(exam));
   }
   
   //picks the first model set whose name contains "_ab."
   private static ModelReturn getModelsForTrailsABCSV(DBFile dbFile, Trial results)
   {
      NormalVariants variant = Settings.getEnum(SettingName.Analysis_Prefered_Normal_database,NormalVariants.Standard); 
      boolean bAthlete = variant == NormalVariants.Athlete;
      ExamInfo exam = buildExamInfo(dbFile,results);
      ModelSet abModel = null;
      // This lookup also passes the exam's protocol. When no set name contains _ab., the
      // ModelReturn carries a null model set.
      List<ModelSet> models = ModelFactory.listModelSets(exam, dbFile.getBasicExamInfo().getProtocol(),false,bAthlete);
      for (ModelSet ms : models)
      {
         if (ms.getName().contains("_ab."))
         {
            abModel = ms;
            break;
         }
      }
      return new ModelReturn(exam,abModel);
   }
   
   //Just here for trails AB
   public static ReportModelSet getModelsForTrailsAB(DBFile dbFile, Trial results)
   {
      return new ReportModelSet(getModelsForTrailsABCSV(dbFile,results));
   }
   
   /**
    * Placeholder column that prints n/a for every row, used where no model exists so the CSV keeps
    * a fixed set of titles.
    */
   static class CSVStringMapper extends CSVMapper
   {
      String m_strValue;
      CSVStringMapper(String colTitle)
      {
         super(colTitle);
         m_strValue = "n/a";
      }
      @Override
      public String getValue(AnalysisFile file, Trial common, Trial results) {
         return m_strValue;
      }
   }
   
   /* Gets the column titles only*/
   public static List<CSVMapper> getTitlesForCSV(CSVMapper[] rawDataMappers)
   {
      // The order mirrors getModelsForCSV: the TASK task score and M-score, the same two as
      // ZSCORE, a z-score per raw mapper, then all percentile columns, then Notes.
      List<CSVMapper> lstZ = new ArrayList<>();
      List<CSVMapper> lstPerc = new ArrayList<>();
      lstZ.add(new CSVStringMapper(NormalMode.TASK.createTitle("Task Score")));
      lstZ.add(new CSVStringMapper(NormalMode.TASK.createTitle("M-Score")));
      lstZ.add(new CSVStringMapper(NormalMode.ZSCORE.createTitle("Task Score")));
      lstZ.add(new CSVStringMapper(NormalMode.ZSCORE.createTitle("M-Score")));
      for (CSVMapper mapper : rawDataMappers)
      {
         lstZ.add(new CSVStringMapper(NormalMode.ZSCORE.createTitle(mapper.getTitle())));
         lstPerc.add(new CSVStringMapper(NormalMode.PERCENTILE.createTitle(mapper.getTitle())));
      }
      lstZ.addAll(lstPerc);
      lstZ.add(new CSVStringMapper("Notes"));
      return lstZ;
   }
   
   /* Gets models for CSV provides a list of CSVMappers for the overall scores,
    * z-scores and percentiles of the results, followed by a notes column.
    */
   public static List<CSVMapper> getModelsForCSV(DBFile dbFile, Trial results, CSVMapper[] rawDataMappers)
   {
      ModelReturn mr = getNormals(dbFile,results,true);
      return getModelsForCSV(mr,rawDataMappers);
   }
   
   public static List<CSVMapper> getModelsForCSV(ModelReturn mr, CSVMapper[] rawDataMappers) {
      List<CSVMapper> lstZ = new ArrayList<>();
      List<CSVMapper> lstPerc = new ArrayList<>();
      // An NA set still gets the four overall-score titles as n/a placeholders, so the column
      // count does not depend on whether normals exist.
      if (mr.isNASet())
      {
         lstZ.add(new CSVStringMapper(NormalMode.TASK.createTitle("Task Score")));
         lstZ.add(new CSVStringMapper(NormalMode.TASK.createTitle("M-Score")));
         lstZ.add(new CSVStringMapper(NormalMode.ZSCORE.createTitle("Task Score")));
         lstZ.add(new CSVStringMapper(NormalMode.ZSCORE.createTitle("M-Score")));
      }
      else
      {
         // Each score appears twice, once in TASK mode and once in ZSCORE mode; the overall scores
         // get no percentile columns.
         lstZ.add(new CSVOverallScoreMapper(mr,mr.getTaskScore(),NormalMode.TASK,rawDataMappers));
         lstZ.add(new CSVOverallScoreMapper(mr,mr.getMScore(),NormalMode.TASK,rawDataMappers));
         lstZ.add(new CSVOverallScoreMapper(mr,mr.getTaskScore(),NormalMode.ZSCORE,rawDataMappers));
         lstZ.add(new CSVOverallScoreMapper(mr,mr.getMScore(),NormalMode.ZSCORE,rawDataMappers));
      }
      for (CSVMapper mapper : rawDataMappers)
      {
         // Models are matched by the raw mapper's column title; a mapper without a model gets n/a
         // z-score and percentile columns.
         ParameterModel model = mr.getModel(mapper.getTitle());
         if (model == null)
         {
            lstZ.add(new CSVStringMapper(NormalMode.ZSCORE.createTitle(mapper.getTitle())));
            lstPerc.add(new CSVStringMapper(NormalMode.PERCENTILE.createTitle(mapper.getTitle())));
         }
         else
         {
            lstZ.add(new CSVZScoreMapper2(mr,model,mapper,NormalMode.ZSCORE));
            lstPerc.add(new CSVZScoreMapper2(mr,model,mapper,NormalMode.PERCENTILE));
         }
      }
      // Percentiles are appended only after every z-score, so for n raw mappers the list holds 4 +
      // 2n + 1 columns; e.g. 3 mappers give 11.
      lstZ.addAll(lstPerc);
      lstZ.add(new NotesMapper(mr));
      return lstZ;
   }
   
   /* Builds an exam info from the given results file. If only concerned about the basic exam information,
    * it's safe to give null as the Results.
    */
   public static ExamInfo buildExamInfo(DBFile dbFile, Trial results)
   {
      StandardTaskInfo.TASK type = StandardTaskInfo.getStandardTaskType(dbFile);
      Patient pat = dbFile.getOwner();
      // Age is taken at the time this file was recorded.
      ExamInfo ret = new ExamInfo(type.toString(),dbFile.getBasicExamInfo().getProtocol(),pat.getAgeWhenRecorded(dbFile));
      // Any sex other than MALE is recorded as female, and any handedness other than RIGHT makes
      // the left arm dominant.
      if (pat.getSex() == SEX.MALE)
         ret.setMale();
      else
         ret.setFemale();
      if (pat.getHandedness() == Arm.RIGHT)
         ret.setDomArmRight();
      else
         ret.setDomArmLeft();
      
      // The tested arm comes from the exam itself, independent of the patient's handedness.
      if (dbFile.getBasicExamInfo().getArm() == Arm.RIGHT)
         ret.setRightArmExam();
      else
         ret.setLeftArmExam();
      
      RobotType rt = dbFile.getBasicExamInfo().getRobotType();
      // Robots of the EP basic class count as sitting before isStanding is checked; robot types
      // not matched here leave the setup unset on the ExamInfo.
      if (rt.getBasicClass() == RobotType.EP)
         ret.setEPSitting();
      else if (rt.isStanding())
         ret.setEPStand();
      else if (rt == RobotType.HUMAN_EXO_CLASSIC) 
         ret.setExoClassic();
      else if (rt == RobotType.HUMAN_EXO_UTS)
         ret.setExoUTS();
      
      boolean bAdvanced = Settings.isAdvancedMode();
      // Advanced mode treats every exam as a standard task, so in that mode an exam is marked
      // custom only when it is a custom standard.
      boolean bStandardTask = bAdvanced || dbFile.getBasicExamInfo().isStandardTask();
      ret.setIsCustomTask(!bStandardTask || dbFile.getBasicExamInfo().isCustomStandard());
      if (results != null)
      {
         // A trial_count parameter takes precedence, using its first int value; otherwise the
         // count comes from the raw files, e.g. 5 .c3d files give 4 trials and none give -1.
         if (results.containsParameter("NORMAL_FEATURES","trial_count"))
         {
            ret.setTrialsCounts(results.getParameter("NORMAL_FEATURES", "trial_count").getIntData()[0]);
         }
         else
         {
            // count the recorded .c3d files, less one
            int trialCount = (int) dbFile.listRawDataFiles().stream().filter((String s) -> {return s.endsWith(".c3d");}).count()-1;
            ret.setTrialsCounts(trialCount);
         }
      }
      else
      {
         // With no results the trial count is 1, the value used by the name and build-string
         // lookups.
         ret.setTrialsCounts(1);
      }
      return ret;
   }
   
   /**
    * Notes column joining the model set's CSV notes, the analyzer's notes for this file, and a
    * not-enough-data message when analysis failed, separated by semicolons; e.g. set notes A plus
    * a failed analysis give A; followed by that message.
    */
   static class NotesMapper extends CSVMapper
   {
      private ModelReturn m_modelSet;
      private boolean m_bWarningsGiven = false;
      public NotesMapper(ModelReturn modelSet)
      {
         super("Notes");
         m_modelSet = modelSet;
      }

      @Override
      public String getValue(AnalysisFile file, Trial common, Trial results) {
         StringBuilder sbNotes = new StringBuilder(m_modelSet.getModelSet().getCSVNotes());
         // This reads the analyzer from file, so a non-null AnalysisFile must be supplied to this
         // mapper.
         String extraNotes = file.getAnalyzer().getNotesForCSV(file.m_dbFile, results);
         String strIncomplete = file.analysisFailed() ? ReportStrings.getString("not.enough.data") : "";
         List<String> lst = Arrays.asList(extraNotes,strIncomplete);
         // Empty strings are skipped, and a separator is added only when text already exists, so
         // no leading or doubled separators appear.
         lst.stream().filter(s -> !s.isEmpty()).forEach(s -> {
            if (sbNotes.length() > 0)
               sbNotes.append("; ");
            sbNotes.append(s);
         });
         // The flag reflects only the most recent getValue call, so areWarningsPresent describes
         // the row produced last.
         m_bWarningsGiven = sbNotes.length() > 0;
         return sbNotes.toString();
      }
      
      @Override
      public boolean areWarningsPresent() {
         return m_bWarningsGiven;
      }
   }

}
