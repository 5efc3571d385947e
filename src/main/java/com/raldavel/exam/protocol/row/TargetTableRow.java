/*
 * Row of a target table with no overrides; its values and column definitions are built entirely by
 * TypedRow.
 */
package com.raldavel.exam.protocol.row;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.type.Definitions;

public class TargetTableRow extends TypedRow {

    public TargetTableRow(String[] items, Definitions definitions) {
        super(items, definitions);
    }

    public TargetTableRow(ParameterGroup parameterGroup, Definitions definitions, int index) {
        super(parameterGroup, definitions, index);
    }
}
