/*
 * Holds the TP table as a TypedMatrix whose rows are TPTableRow objects, parsed from a list string
 * or built from a ParameterGroup.
 */
package com.raldavel.exam.protocol.matrix;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.row.TPTableRow;
import com.raldavel.exam.protocol.row.TypedRow;

public class TPTableMatrix extends TypedMatrix {

    public TPTableMatrix(String inputLine, String defsLine) {
        super(inputLine, defsLine);
    }

    public TPTableMatrix(ParameterGroup parameterGroup) {
        super(parameterGroup);
        // Applied only on the ParameterGroup path, after every row has been built.
        m_definitions.replaceColoursWithStrings();
    }

    @Override
    protected TypedRow getRowObject(String[] vals) {
        return new TPTableRow(vals, m_definitions);
    }

    @Override
    protected TypedRow getRowObject(ParameterGroup parameterGroup, int index) {
        return new TPTableRow(parameterGroup, m_definitions, index);
    }
}
