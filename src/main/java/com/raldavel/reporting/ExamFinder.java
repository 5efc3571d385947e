/*
 * Base for locating a patient's exams that pair with a given exam. The factory getExamFinder picks
 * the trails, bilateral or unilateral subclass from the input file's task, then runs
 * filterHaystack. Subclasses override filterHaystack to fill the two match lists and the best
 * match. The base version does nothing, so the lists stay empty and the best match stays null. The
 * constructor caches the input exam's date, task type, arm and name, which the subclasses compare
 * against each of the patient's files.
 */
package com.raldavel.reporting;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.util.Arm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExamFinder
{
    protected Patient           m_patient;
    protected DBFile            m_inputFile;
    protected ArrayList<DBFile> m_matchingDayExams;
    protected ArrayList<DBFile> m_matchingExams;
    protected DBFile            m_bestExamMatch;
    protected List<DBFile>      m_listOfFiles;
    protected Date              m_originalExamDate;
    protected StandardTaskInfo.TASK m_originalExamType;
    protected Arm               m_originalExamArm;
    protected String            m_originalExamName;

    public static ExamFinder getExamFinder(Patient p, DBFile dbf)
    {
        ExamFinder finder;
        // Trails are tested first because trail_making also counts as two exams below and would
        // otherwise get the bilateral finder.
        if(StandardTaskInfo.isTrails(dbf))
            finder = new TrailsExamFinder(p, dbf);
        else if(getNumExamsUsed(dbf)>1)
            finder = new BilateralExamFinder(p, dbf);
        else
            finder = new UnilateralExamFinder(p, dbf);

        // Filtering runs here. A finder built directly with its constructor gives empty results
        // until filterHaystack is called.
        finder.filterHaystack();
        return finder;
    }

    /**
     * Returns 2 for tasks listed as two-exam, 1 for one-exam tasks, and 0 for a null file, an
     * unknown type or any other task. For example, reaching gives 2 and so the bilateral finder,
     * while object_hit gives 1 and so the unilateral one.
     */
    public static int getNumExamsUsed(DBFile dbf)
    {
        if(dbf ==null)
            return 0;

        final StandardTaskInfo.TASK taskType = StandardTaskInfo.getStandardTaskType(dbf);
        if(taskType==null)
            return 0;

        switch(taskType)
        {
            case trail_making:
            case spasticity:
            case matching:
            case reaching:
            case visual_reverse:
            case verification:
                return 2;
            case object_hit:
            case hit_avoid:
            case spatial_span:
            case ball_on_bar:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Dereferences both arguments and the input's basic exam info, so none of them may be null.
     */
    public ExamFinder(Patient patient, DBFile dbf)
    {
        m_patient      = patient;
        m_inputFile    = dbf;

        m_matchingDayExams = new ArrayList<>();
        m_matchingExams    = new ArrayList<>();
        m_bestExamMatch    = null;
        m_listOfFiles      = m_patient.getFiles();
        m_originalExamDate = m_inputFile.getExamDate();
        m_originalExamType = StandardTaskInfo.getStandardTaskType(m_inputFile);
        m_originalExamArm  = m_inputFile.getBasicExamInfo().getArm();
        m_originalExamName = m_inputFile.getName();
    }

    public void filterHaystack()
    { }

    public DBFile getBestExamMatch()
    { return m_bestExamMatch;}

    /**
     * Returns the live list, so changes made by a caller also show up in later calls.
     */
    public ArrayList<DBFile> getExamDayMatches()
    {
        return m_matchingDayExams;
    }

    public ArrayList<DBFile> getExamMatches()
    {
        return m_matchingExams;
    }




}
