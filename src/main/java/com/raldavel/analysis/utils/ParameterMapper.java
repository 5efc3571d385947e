/*
 * Describes one analysis output value by its name in the SET_FEATURES group, its name in
 * TARGET_FEATURES, its report name and its storage and report units. Arrays of these mappers drive
 * output: moveToReportGroup copies a value from SET_FEATURES into a report group under its report
 * name, while toCSVMapper and toPerTargetCSVMapper build column mappers that point at the same
 * group names. m_bIsInReport starts true exactly when a report unit is given.
 */
package com.raldavel.analysis.utils;

import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVPerTargetDataMapper;
import com.raldavel.analysis.csv.CSVResultsDataMapper;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;

/**
 * Maps an analysis parameter stored in a C3D group/parameter format to its
 * report group parameter and to its CSV output.
 */
public class ParameterMapper implements AnalysisConstants
{
    /**
     * The title of the parameter is used in reporting 
     */
    public String m_strTitle;
    
    /**
     * The name of the parameter in the report group of the analysis file
     */
    public String m_strReportGroupParamName;
    /**
     * Name of the parameter inside the SET_FEATURES group; both moveToReportGroup and the results
     * CSV mapper look the value up by it.
     */
    public String m_strOldC3dName;
    /**
     * Name of the parameter inside TARGET_FEATURES, read only by toPerTargetCSVMapper.
     */
    public String m_strPerTargetName;
    /**
     * The unit assumed when saving the data in the file
     */
    public Units m_StorageUnit;
    /**
     * The unit used in reporting
     */
    public Units m_ReportUnit;
    /**
     * The five- and six-argument constructors set this to true.
     */
    public boolean m_bFloatData;
    /**
     * Set in the constructor from whether a report unit was given, so a mapper from the
     * five-argument constructor starts out false and ReportField.extractReportFields skips it.
     */
    public boolean m_bIsInReport;
    
    /**
     * Changed only by setReportInfAsNA and read only when toCSVMapper builds the results column,
     * so it must be set before that call.
     */
    private boolean m_bReportInfAsNA = false;
    
    public ParameterMapper(
            String title, 
            String reportGroupName,
            String resultsGroupName,
            String perTargetName,
            Units storage)
    {
        // Passing no report unit makes m_bIsInReport false.
        this(title, reportGroupName, resultsGroupName, perTargetName, storage, null, true);
    }
    
    public ParameterMapper(
            String title, 
            String reportGroupName,
            String resultsGroupName,
            String perTargetName,
            Units storage,
            Units report)
    {
        this(title, reportGroupName, resultsGroupName, perTargetName, storage, report, true);
    }
    
    public ParameterMapper(
            String title, 
            String reportGroupName,
            String resultsGroupName,
            String perTargetName,
            Units storage,
            Units report,
            boolean bFloat)
    {
        m_strTitle = title;
        m_strReportGroupParamName = reportGroupName;
        m_strOldC3dName = resultsGroupName;
        m_strPerTargetName = perTargetName;
        m_StorageUnit = storage;
        m_ReportUnit = report;
        m_bFloatData = bFloat;
        m_bIsInReport = report != null;
    }
    
    public void setReportInfAsNA()
    {
        m_bReportInfAsNA = true;
    }
    
    public CSVMapper toCSVMapper()
    {
        return new CSVResultsDataMapper(m_strTitle, "SET_FEATURES", m_strOldC3dName, m_bReportInfAsNA);
    }
    
    public CSVPerTargetDataMapper toPerTargetCSVMapper()
    {
        return new CSVPerTargetDataMapper(m_strTitle, "TARGET_FEATURES", m_strPerTargetName);
    }
    
    public void moveToReportGroup(Trial results, ParameterGroup reportGroup)
    {
        // Mappers with no report name add nothing, not even a NaN entry.
        if (m_strReportGroupParamName == null || m_strReportGroupParamName.isEmpty()) return;
        
        Parameter parameter = results.getParameter("SET_FEATURES", m_strOldC3dName);
        if (parameter == null)
        {
            // A missing source value still adds the report parameter, as NaN with no description,
            // so the report group keeps an entry for every named mapper.
            reportGroup.add(new Parameter(m_strReportGroupParamName, Double.NaN, ""));
            return;
        }
        switch (parameter.getDataType())
        {
            case BYTE:
                reportGroup.add(new Parameter(m_strReportGroupParamName, parameter.getByteData(), parameter.getDescription()));
                break;
            // SHORT values are read through getIntData.
            case SHORT:
                reportGroup.add(new Parameter(m_strReportGroupParamName, parameter.getIntData(), parameter.getDescription()));
                break;
            case FLOAT:
                reportGroup.add(new Parameter(m_strReportGroupParamName, parameter.getFloatData(), parameter.getDescription()));
                break;
            case STRING:
                reportGroup.add(new Parameter(m_strReportGroupParamName, parameter.getStringData(), parameter.getDescription()));
                break;
        }

    }
    
    /**
     * Builds one results CSV mapper per input, in the same order; an empty array gives an empty
     * array.
     */
    public static CSVMapper[] getCSVMappers(ParameterMapper[] mappers)
    {
        CSVMapper[] ret = new CSVMapper[mappers.length];
        for (int n = 0; n < mappers.length; n++)
        {
            ret[n] = mappers[n].toCSVMapper();
        }
        return ret;
    }
}
