/*
 * Row of an analog-input table, built from text items or from one index of a parameter group. With
 * a group, its values are fetched as one ordered row rather than looked up parameter by parameter.
 */
package com.raldavel.exam.protocol.row;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.type.Definitions;

public class AnalogInputRow extends TypedRow {

    public AnalogInputRow(String[] items, Definitions definitions) {
        super(items, definitions);
    }

    public AnalogInputRow(ParameterGroup parameterGroup, Definitions definitions, int index) {
        super(parameterGroup, definitions, index);
    }

    /**
     * Collects the definition names in column order so that getRowAtIndexOrdered returns the
     * values lined up with the columns.
     */
    @Override
    protected void build(ParameterGroup parameterGroup, int index)	//	values are taken in definition order
    {
        String[] names = new String[m_definitions.size()];
        for (int x=0; x<names.length; x++)
        {
            names[x] = m_definitions.get(x).getName();
        }
        for (Object obj : parameterGroup.getRowAtIndexOrdered(index, names))
        {
            m_alValues.add(obj);
        }
    }
}
