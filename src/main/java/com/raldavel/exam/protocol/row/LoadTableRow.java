/*
 * Row of a load table that adds nothing to TypedRow, so parsing, default columns and value order
 * all follow the base class.
 */
package com.raldavel.exam.protocol.row;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.type.Definitions;

public class LoadTableRow extends TypedRow {

    public LoadTableRow(String[] items, Definitions definitions) {
        super(items, definitions);
    }

    public LoadTableRow(ParameterGroup parameterGroup, Definitions definitions, int index) {
        super(parameterGroup, definitions, index);
    }
}
