/*
 * Runs the dominant and non-dominant inter-limb comparison with a VisualReverseAnalysis for each
 * file. It reports the general PARAMETER_MAP together with the reverse-specific RVGR_PARAMETER_MAP
 * entries.
 */
package com.raldavel.analysis.visualreverse;

import com.raldavel.analysis.reaching.InterLimbVisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.database.DBFile;

import java.util.ArrayList;
import java.util.Collections;

public class InterLimbVisualReverseAnalysis extends InterLimbVisuallyGuidedReachingAnalysis {
    
    public InterLimbVisualReverseAnalysis(DBFile domFile, DBFile ndomFile) {
        super(domFile, ndomFile);
    }
    
    @Override
    protected VisuallyGuidedReachingAnalysis getBaseAnalyzer(DBFile dbf) {
        return new VisualReverseAnalysis(dbf);
    }

    @Override
    protected ParameterMapper[] getMappers() {
        ArrayList<ParameterMapper> mappers = new ArrayList<ParameterMapper>();
        // General mappers come first and reverse-specific ones follow, and the returned array
        // keeps that order.
        Collections.addAll(mappers, VisualReverseAnalysis.PARAMETER_MAP);
        Collections.addAll(mappers, VisualReverseAnalysis.RVGR_PARAMETER_MAP);
        return mappers.toArray(new ParameterMapper[mappers.size()]);
    }
    
}
