/*
 * Reads and writes trial bookkeeping values in the TRIAL group of a Trial, and filters lists of
 * trials. Each getter checks the newer parameter name first and then the older one, falling back
 * to a default, while each setter writes both names so either reader finds the value. The static
 * filters build a temporary helper per trial to test its events and remove entries in place. The
 * remaining statics collect protocol IDs or string values across trials and save a Trial as an
 * analysis file.
 */
package com.raldavel.analysis.utils;

import com.raldavel.database.DBFile;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;
import com.raldavel.exam.c3d.c3dWriter;
import com.raldavel.util.io.RandomAccessIOMemory;
import com.raldavel.util.math.PositionList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Useful helper functionality for processing Protocol/Block/Order of trials
 * within an ExamFile
 */
public class TrialHelper
{
    private Trial m_trial;
    
    public TrialHelper(Trial c3d)
    {
        m_trial = c3d;
    }
    
    /**
     * Chooses between the global and local X/Y columns of TARGET_TABLE and pairs them into
     * positions.
     */
    public PositionList getTargetPositions(boolean bGlobal)
    {
        if (bGlobal)
        {
            return new PositionList(m_trial.getParameter("TARGET_TABLE", "X_GLOBAL").getFloatData(),
                    m_trial.getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData());
            
        }
        return new PositionList(m_trial.getParameter("TARGET_TABLE", "X").getFloatData(),
                m_trial.getParameter("TARGET_TABLE", "Y").getFloatData());
    }
    
    public int getBlockIdx()
    {
        return getBlockIdx(m_trial);
    }    
    
    public int getTrialProtocolIdx()
    {
        return getTrialProtocolIdx(m_trial);
    }
    
    /**
     * BLOCK_ROW wins over TP_NUM when both exist; a trial with neither gives block 0.
     */
    public static int getBlockIdx(Trial t)
    {
        if (t.containsParameter("TRIAL", "BLOCK_ROW")) return t.getIntParam("TRIAL", "BLOCK_ROW");
        if (t.containsParameter("TRIAL", "TP_NUM")) return t.getIntParam("TRIAL", "TP_NUM");
        return 0;
    }
    
    public void setBlock(int block)
    {
        // write both the new and the old BKIN Trial parameters
        m_trial.addParameter("TRIAL", new Parameter("BLOCK_ROW", block, ""));
        m_trial.addParameter("TRIAL", new Parameter("TP_NUM", block, ""));
    }
    
    /**
     * TP_ROW wins over TP; with neither, -1 is returned rather than 0.
     */
    public static int getTrialProtocolIdx(Trial t)
    {
        if (t.containsParameter("TRIAL", "TP_ROW")) return t.getIntParam("TRIAL", "TP_ROW");
        if (t.containsParameter("TRIAL", "TP")) return t.getIntParam("TRIAL", "TP");
        return -1;
    }

    public void setTrialProtocol(int tp)
    {
        // write both the new and the old BKIN Trial parameters
        m_trial.addParameter("TRIAL", new Parameter("TP_ROW", tp, ""));
        m_trial.addParameter("TRIAL", new Parameter("TP", tp, ""));
    }
    
    public int getOrderInExam()
    {
        return getOrderInExam(m_trial);
    }
    
    /**
     * TRIAL_RUN_COUNT wins over TRIAL_NUM; with neither the order is 0.
     */
    public static int getOrderInExam(Trial t)
    {
        if (t.containsParameter("TRIAL", "TRIAL_RUN_COUNT")) return t.getIntParam("TRIAL", "TRIAL_RUN_COUNT");
        if (t.containsParameter("TRIAL", "TRIAL_NUM")) return t.getIntParam("TRIAL", "TRIAL_NUM");
        return 0;
    }
    
    public void setOrderInExam(int nOrder)
    {
        // write both the new and the old BKIN Trial parameters
        m_trial.addParameter("TRIAL", new Parameter("TRIAL_RUN_COUNT", nOrder, ""));
        m_trial.addParameter("TRIAL", new Parameter("TRIAL_NUM", nOrder, ""));
    }
    
    /**
     * Walks backwards so that removing index n leaves the indices still to be visited unchanged; a
     * forward loop would skip the element after each removal. Trials with a pause or a reset event
     * are dropped.
     */
    public static void removeIncompleteTrials(List<Trial> trials)
    {
        for (int n = trials.size() - 1; n >= 0; n--)
        {
            TrialHelper th = new TrialHelper(trials.get(n));
            if (th.containsPause() || th.containsReset())
            {
                trials.remove(n);
            }
        }       
    }
    
    /**
     * Trials with fewer than minLen frames are dropped; one with exactly minLen frames is kept.
     */
    public static void removeShortTrials(List<Trial> trials, int minLen)
    {
        for (int n = trials.size() - 1; n >= 0; n--)
        {
            if (trials.get(n).getFrameCount() < minLen)
            {
                trials.remove(n);
            }
        }       
    }
    
    public static void removeTrialsWithEvent(List<Trial> trials, String strEvent)
    {
        for (int n = trials.size() - 1; n >= 0; n--)
        {
            TrialHelper th = new TrialHelper(trials.get(n));
            if (th.containsEvent(strEvent))
            {
                trials.remove(n);
            }
        }   
    }

    /**
     * Both spellings of the label are checked because containsEvent matches only whole labels,
     * ignoring case.
     */
    public boolean containsPause()
    {
        return containsEvent("task paused") || containsEvent("task_paused");
    }
    
    public boolean containsReset()
    {
        return containsEvent("task reset") || containsEvent("task_reset");
    }
    
    /**
     * Matches the whole label ignoring case, so "Task_Paused" matches "task_paused" but "task
     * paused early" does not; it returns at the first match.
     */
    public boolean containsEvent(String eventName)
    {
        for (ExamEvent ee : m_trial.getExamEvents())
        {
            if (ee.getLabel().equalsIgnoreCase(eventName))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Collects distinct protocol indices through a set and returns them sorted: trials with
     * protocols 3, 1 and 3, plus one with none, give [-1, 1, 3].
     */
    public static int[] getTrialProtocolIDs(List<Trial> trials)
    {
        HashSet<Integer> targetIDSet = new HashSet<>();
        trials.forEach(t -> targetIDSet.add(TrialHelper.getTrialProtocolIdx(t)));
        
        int[] trialProtocols = new int[targetIDSet.size()];
        int idx = 0;
        for (int targetID : targetIDSet)
        {
            trialProtocols[idx++] = targetID;
        }
        Arrays.sort(trialProtocols);
        return trialProtocols;        
    }    
    
    /**
     * Serializes the Trial to C3D bytes in memory, then stores those bytes in the DBFile under
     * name.
     */
    public static void writeResult(DBFile writeTo, Trial result, String name) throws IOException
    {
        RandomAccessIOMemory mem = c3dWriter.write(result);
        writeTo.addAnalysisFile(name, mem.toByteArray());
    }
    
    /**
     * Trials without the parameter are skipped, so the result can be shorter than the trial list
     * and its indices need not match trial indices.
     */
    public static List<String> getAllStringValues(List<Trial> trials, String group, String parameter)
    {
        ArrayList<String> alValues = new ArrayList<>();
        for (Trial t : trials)
        {
            if (t.containsParameter(group, parameter))
            {
                alValues.add(t.getParameter(group, parameter).getScalarValue());
            }
        }
        return alValues;
    }
}
