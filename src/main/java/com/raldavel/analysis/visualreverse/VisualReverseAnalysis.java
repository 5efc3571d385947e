/*
 * Adds direction-error and correction-time measures to visually guided reaching analysis.
 * RVGR_PARAMETER_MAP lists these measures. They are appended to the exam CSV mappers and moved
 * into the report group after the base report features. After the base analysis, a weight of 1.0
 * for direction errors is recorded under NORMAL_FEATURES.
 */
package com.raldavel.analysis.visualreverse;

import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVPerTargetDataMapper;
import com.raldavel.analysis.csv.CSVTargetLocationMapper;
import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;

import java.util.ArrayList;
import java.util.Arrays;

public class VisualReverseAnalysis extends VisuallyGuidedReachingAnalysis {

    public VisualReverseAnalysis(DBFile dbf) {
        super(dbf);
    }
    
    public static final ParameterMapper[] RVGR_PARAMETER_MAP = {
        new ParameterMapper("Direction errors", "direction.errors", "FMTDirIncorrect_count",
                "FMTDirIncorrect_count", Units.NUMBER, Units.NUMBER),
        new ParameterMapper("Correction time (s)", "wrong.direction.time", 
                "WrongDirTime_mean", "WrongDirTime", Units.SECONDS, Units.MILLI_SECONDS.derive(0)),
        new ParameterMapper("SD-Correction time (s)", "wrong.direction.time.std", 
                "WrongDirTime_std", "WrongDirTime_std", Units.SECONDS)
    };
    
    @Override
    protected Trial analyze_impl() {
        Trial results = super.analyze_impl();
        
        // The weight is added after the base analysis call has run, and the base method's returned
        // Trial is passed back unchanged.
        m_results.addParameter("NORMAL_FEATURES", 
                new Parameter("weight.Direction errors", 1.0, ""));   
        return results;
    }
    
    @Override
    public CSVMapper[] getExamCSVMappers() {
        // Exam CSV columns list the general PARAMETER_MAP entries first, followed by the RVGR
        // entries.
        CSVMapper[] mappers = ParameterMapper.getCSVMappers(PARAMETER_MAP);
        ArrayList<CSVMapper> alMappers = new ArrayList<CSVMapper>();
        alMappers.addAll(Arrays.asList(mappers));
        alMappers.addAll(Arrays.asList(ParameterMapper.getCSVMappers(RVGR_PARAMETER_MAP)));
        return alMappers.toArray(new CSVMapper[0]);
    }     
    
    @Override
    public CSVPerTargetDataMapper[] getPerTargetCSVMappers() {
        // Slot 0 holds the target location and each general mapper shifts up by one, so five
        // parameters give an array of six. RVGR measures are not written per target.
        CSVPerTargetDataMapper[] ret =  new CSVPerTargetDataMapper[PARAMETER_MAP.length+1];
        for (int n=0; n<PARAMETER_MAP.length; n++)
            ret[n+1] = PARAMETER_MAP[n].toPerTargetCSVMapper();
        ret[0] = new CSVTargetLocationMapper("TARGET_FEATURES", "TARGET_X", "TARGET_Y");
        return ret;
    }
    
    @Override
    protected void createReportFeatures(ParameterGroup reportGroup) {
        super.createReportFeatures(reportGroup);
        
        // Each RVGR parameter moves from m_results into the report group after the base features
        // have been placed there.
        for (ParameterMapper param:RVGR_PARAMETER_MAP){
            param.moveToReportGroup(m_results, reportGroup);
        }
    }

}
