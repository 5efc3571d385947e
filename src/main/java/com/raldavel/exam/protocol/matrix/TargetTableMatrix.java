/*
 * Holds the target table as a TypedMatrix of TargetTableRow objects. When built from a
 * ParameterGroup, the group is first trimmed and its colour values converted against a separate
 * image table, and only that processed group reaches the superclass.
 */
package com.raldavel.exam.protocol.matrix;

import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.row.TargetTableRow;
import com.raldavel.exam.protocol.row.TypedRow;

public class TargetTableMatrix extends TypedMatrix {

    /**
     * Input string
     * Definition string
     */
    public TargetTableMatrix(String inputLine, String defsLine) {
        super(inputLine, defsLine);
    }

    /**
     * target parameter group
     * image table 
     */
    public TargetTableMatrix(ParameterGroup parameterGroup, ParameterGroup imageTable) {
        super(preProcessParams(parameterGroup, imageTable));
    }

    @Override
    protected TypedRow getRowObject(String[] vals) {
        return new TargetTableRow(vals, m_definitions);
    }

    @Override
    protected TypedRow getRowObject(ParameterGroup parameterGroup, int index) {
        return new TargetTableRow(parameterGroup, m_definitions, index);
    }

    /**
     * Works on copy() of the group, removes the frame-of-reference and global X/Y parameters when
     * present, then calls convertToColour with the image table on each parameter reporting
     * isFloatColour. Absent names are skipped, so groups lacking them pass through unchanged by
     * that step.
     */
    static ParameterGroup preProcessParams(ParameterGroup parameterGroup, ParameterGroup imageTable) {
        parameterGroup = parameterGroup.copy();
        String[] removeParams = new String[]{
            "FRAME_OF_REFERENCE", "FRAME_OF_REFERENCE_LIST", "X_GLOBAL", "Y_GLOBAL"
        };
        for (String name : removeParams) {
            if (parameterGroup.contains(name)) {
                parameterGroup.remove(name);
            }
        }
        for (Parameter p : parameterGroup.getParameters()) {
            if (p.isFloatColour()) {
                p.convertToColour(imageTable);
            }
        }
        return parameterGroup;
    }
}
