/*
 * Reads one parameter from one group of a trial's results and turns it into a CSV cell or a
 * double. getValue checks that the parameter exists and can hide infinities. It then applies the
 * printf-style format if one is set, or else uses the parameter's own scalar text. getValueF
 * converts by data type and falls back to NaN. Subclasses reuse the group, parameter and format
 * fields.
 */
package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;

public class CSVResultsDataMapper extends CSVNumeric
{
	protected String m_strGroup;
	protected String m_strParameter;
	protected String m_strDoubleFormat = null; //if this is set, then apply this format to the cell
	private boolean m_bReportInfAsNA = false;  //if anything reports out infinity, report it as NA instead
	private boolean m_bReportNoValueAsZdero = false;

	public CSVResultsDataMapper(String strColTitle, String strTestName, String strProtocolName)
	{
		this(strColTitle, strTestName, strProtocolName, false);
	}

	public CSVResultsDataMapper(String strColTitle, String strTestName, String strProtocolName, boolean bReportInfAsNA)
	{
		super(strColTitle);

		m_strGroup = strTestName;
		m_strParameter = strProtocolName;
		m_bReportInfAsNA = bReportInfAsNA;
	}

	public void setReportNoValueAsZero(boolean bToZero)
	{
		m_bReportNoValueAsZdero = bToZero;
	}

	public void setDoubleFormat(String strFormat)
	{
		m_strDoubleFormat = strFormat;
	}

	@Override
	public String getValue(AnalysisFile f, Trial trialCommon, Trial results)
	{
		if (!results.containsParameter(m_strGroup, m_strParameter))
			return m_bReportNoValueAsZdero ? "0" : NO_VALUE;

		double v = results.getParameter(m_strGroup, m_strParameter).getNumericValue();

		// Only infinities are replaced, and only when the four-argument constructor set the flag;
		// NaN passes through to the formatting below.
		if ((m_bReportInfAsNA) && (Double.isInfinite(v)))
		{
			return NO_VALUE;
		}
		else
		{
			if (m_strDoubleFormat != null) //TODO can I do this more generically?
				return String.format(m_strDoubleFormat, v);

			return results.getParameter(m_strGroup, m_strParameter).getScalarValue();
		}
	}

	public Parameter getParameter(Trial TFResult)
	{
		if (TFResult.containsParameter(m_strGroup, m_strParameter))
			return TFResult.getParameter(m_strGroup, m_strParameter);
		else
			return null;
	}

	@Override
	public double getValueF(Trial TFResults)
	{
		if (TFResults.containsParameter(m_strGroup, m_strParameter))
		{
			Parameter param = TFResults.getParameter(m_strGroup, m_strParameter);
			
			// Byte and string parameters are parsed from their asString() text with
			// Double.parseDouble, which throws on non-numeric text. Float and short parameters use
			// element 0. Any other type falls through to NaN.
			switch (param.getDataType())
			{
			case BYTE:
			case STRING:
				return Double.parseDouble(param.asString());
				
			case FLOAT:
				return param.getFloatData()[0];
				
			case SHORT:
				return param.getIntData()[0];
			}
		}
		
		return Double.NaN;
	}

	public String getGroupName()
	{
		return m_strGroup;
	}

	public String getParameterName()
	{
		return m_strParameter;
	}
}
