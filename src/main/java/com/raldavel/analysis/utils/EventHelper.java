package com.raldavel.analysis.utils;

import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.Trial;

public class EventHelper
{
    /**
     * Remove all the gaze events from all trials of the exam
     * 
     * @param exam the exam object
     */
    public static void removeGazeEvents(Exam exam)
    {
        for (Trial t : exam.getTrials())
        {
            removeGazeEvents(t);
        }
    }
    
    /**
     * Remove all the gaze events from the trial
     * 
     * Those are events with the label starting with "Gaze " 
     * 
     * @param trial the trial object
     */
    public static void removeGazeEvents(Trial trial)
    {
        ExamEvent[] events = trial.getExamEvents();
        // Walks backward so that removing an index does not shift events not yet checked.
        for (int n = events.length - 1; n >= 0; n--)
        {
            // The trailing space excludes labels like "Gazeplot".
            if (events[n].getLabel().startsWith("Gaze "))
            {
                trial.removeExamEvent(n);
            }
        }
    }
}
