/*
 * Holds the exam info and model set found for one exam and forwards score and parameter lookups to
 * that set. Call hasModel first: the set may be null, and every forwarding getter except isNASet
 * dereferences it.
 */
package com.raldavel.normals;

import com.raldavel.nms.model.ExamInfo;
import com.raldavel.nms.model.ModelSet;
import com.raldavel.nms.model.OverallScore;
import com.raldavel.nms.model.ParameterModel;

public class ModelReturn
{
    private ExamInfo m_exam;
    private ModelSet m_model;

    ModelReturn(final ExamInfo exam, final ModelSet model)
    {
        m_exam=exam;
        m_model=model;
    }
    public ModelSet getModelSet()
    {return m_model;}
    public ExamInfo getExam()
    {return m_exam;}
    public boolean hasModel()
    {return m_model!=null;}
    /**
     * A missing set counts as NA, so callers can test this one flag instead of checking for null
     * first.
     */
    public boolean isNASet()
    {return !hasModel() ||  m_model.isNASet();}
    public OverallScore getTaskScore()
    {return m_model.getTaskScore();}
    public OverallScore getMScore()
    {return m_model.getMScore();}
    public String[] getModelNames()
    {return m_model.getModelNames();}
    public ParameterModel getModel(final String paramName)
    {return m_model.getModel(paramName);}



}
