/*
 * Holds the load table as a TypedMatrix whose rows are LoadTableRow objects, with column
 * definitions taken from the defs string or derived from a ParameterGroup.
 */
package com.raldavel.exam.protocol.matrix;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.row.LoadTableRow;
import com.raldavel.exam.protocol.row.TypedRow;

public class LoadTableMatrix extends TypedMatrix {

    public LoadTableMatrix(String inputLine, String defsLine) {
        super(inputLine, defsLine);
    }

    public LoadTableMatrix(ParameterGroup parameterGroup) {
        super(parameterGroup);
        // Applied only after the superclass has built every row from the group.
        m_definitions.replaceColoursWithStrings();
    }

    @Override
    protected TypedRow getRowObject(String[] vals) {
        return new LoadTableRow(vals, m_definitions);
    }

    @Override
    protected TypedRow getRowObject(ParameterGroup parameterGroup, int index) {
        return new LoadTableRow(parameterGroup, m_definitions, index);
    }
}
