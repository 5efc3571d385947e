/*
 * Holds what a report needs for one value: its report group parameter name, the title used to find
 * normals, and a display unit. extractReportFields turns mappers into fields. The instance methods
 * read the value from a ParameterGroup, convert it from SI with the unit and compare it against a
 * normal model.
 */
package com.raldavel.analysis.utils;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reporting Data that derives from parameters.
 */
public class ReportField
{
    /**
     * Keeps only mappers whose m_bIsInReport is set, in input order.
     */
    public static List<ReportField> extractReportFields(ParameterMapper[] params)
    {
        ArrayList<ReportField> reportParams = new ArrayList<>();
        for (ParameterMapper param : params)
        {
            if(param.m_bIsInReport)
            {
                reportParams.add(new ReportField(param.m_strReportGroupParamName, param.m_strTitle, param.m_ReportUnit));
            }
        }
        return reportParams;
    }
    
    private String m_strReportGroupParameter;
    private String m_strNormalName;
    private Units m_unit;

    public ReportField(String strReportGroupParameter, String strNormalName, Units displayUnit)
    {
        m_strReportGroupParameter = strReportGroupParameter;
        m_strNormalName = strNormalName;
        m_unit = displayUnit;
    }

    public Units getUnit()
    {
        return m_unit;
    }

    public String getReportGroupParameterName()
    {
        return m_strReportGroupParameter;
    }

    public String getNormalName()
    {
        return m_strNormalName;
    }

    /**
     * The value is converted before formatting: with unit CM a stored 0.25 becomes 25 and is then
     * formatted with fmt.
     */
    public String getFormattedValue(String fmt, ParameterGroup pg)
    {
        return StringUtils.formatNumber(fmt, m_unit.fromSI(getValue(pg)));
    }

    public double getValue(ParameterGroup pg)
    {
        return ReportBuilderBase.getValue(pg, getReportGroupParameterName());
    }

    /**
     * A null model counts as in range.
     */
    public boolean isInNormalRange(ReportModelSet.ReportParameterModel ep, ParameterGroup pg)
    {
        return ep == null || ep.isInNormalRange(getValue(pg));
    }

    public String getNormalRangeString(ReportModelSet.ReportParameterModel ep)
    {
        return ReportBuilderBase.getNormalRangeString(ep, getUnit());
    }
}
