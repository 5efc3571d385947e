/*
 * Row of a TP table with no overrides; text parsing and group lookup behave exactly as in
 * TypedRow.
 */
package com.raldavel.exam.protocol.row;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.type.Definitions;

public class TPTableRow extends TypedRow {

    public TPTableRow(String[] items, Definitions definitions) {
        super(items, definitions);
    }

    public TPTableRow(ParameterGroup parameterGroup, Definitions definitions, int index) {
        super(parameterGroup, definitions, index);
    }
}
