/*
 * Builds the analog-input table as a TypedMatrix with a fixed six-column layout: Label, Units,
 * Scale, Offset, Description and Save. Rows come from a list string, from a ParameterGroup, or
 * from an array of Kinematics that is first rendered into a list string and then parsed like any
 * other input. Each constructor ends by attaching fixed description text to the column
 * definitions.
 */
package com.raldavel.exam.protocol.matrix;

import com.raldavel.exam.Kinematics;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.row.AnalogInputRow;
import com.raldavel.exam.protocol.row.TypedRow;
import com.raldavel.exam.protocol.type.Definitions;

import java.util.HashMap;

public class AnalogInputMatrix extends TypedMatrix {

    /**
     * The definitions always come from the fixed layout returned by getDefsLine.
     */
    public AnalogInputMatrix(String inputLine, String defsLine) {
        super(inputLine, getDefsLine());
        assignDescriptions();
    }

    public AnalogInputMatrix(ParameterGroup parameterGroup) {
        // Set here because the no-argument superclass constructor leaves the definitions unset,
        // and createMatrixFromParameterGroup builds each row against them.
        m_definitions = new Definitions(getDefsLine());
        super.createMatrixFromParameterGroup(parameterGroup);
        assignDescriptions();
    }

    public AnalogInputMatrix(Kinematics[] kinematics) {
        this(getInputString(kinematics), getDefsLine());
    }

    @Override
    protected TypedRow getRowObject(String[] vals) {
        return new AnalogInputRow(vals, m_definitions);
    }

    @Override
    protected TypedRow getRowObject(ParameterGroup parameterGroup, int index) {
        return new AnalogInputRow(parameterGroup, m_definitions, index);
    }

    private static String getDefsLine() {
        return "[['Label', 'string'], ['Units', 'string'], ['Scale', 'float'], ['Offset', 'float'], ['Description', 'string'], ['Save', 'boolean']]";
    }

    /**
     * Only non-derived channels whose lower-cased label does not start with gaze, left, right, fp
     * or statusbits become rows, each with Save forced to True. For example a channel Force1 with
     * units N, scale 1.0, offset 0.0 and description Fz yields ['Force1', 'N', 1.0, 0.0, 'Fz',
     * True]; if nothing qualifies the result is [], which the superclass treats as an empty
     * matrix.
     */
    private static String getInputString(Kinematics[] kinematics) {
        String inputLine = "[";
        for (Kinematics k : kinematics) {
            if (!k.isDerived()) {
                String[] exclusions = new String[]{"gaze", "left", "right", "fp", "statusbits"};
                boolean skip = false;
                for (String exclude : exclusions) {
                    if (k.getLabel().toLowerCase().startsWith(exclude)) {
                        skip = true;
                        break;
                    }
                }
                if (!skip) {
                    inputLine += "['" + k.getLabel() + "', ";//label
                    inputLine += "'" + k.getUnits() + "', ";//units
                    inputLine += Float.toString(k.getScale()) + ", ";//scale
                    inputLine += Float.toString(k.getOffset()) + ", ";//offset
                    inputLine += "'" + k.getDescription() + "', ";
                    inputLine += "True], ";//save (always true)
                }
            }
        }
        // Drops the separator after the last row; with no rows the string is just [ and nothing is
        // cut.
        if (inputLine.endsWith(", ")) {
            inputLine = inputLine.substring(0, inputLine.length() - 2);
        }
        inputLine += "]";
        return inputLine;
    }

    /**
     * A column name missing from the map, such as Description, gets the null that HashMap.get
     * returns.
     */
    private void assignDescriptions() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Label", "Analog labels.");
        map.put("Units", "Analog units.");
        map.put("Scale", "Analog scaling factor.");
        map.put("Offset", "Analog offset");
        map.put("Save", "Is the channel saved?");
        for (int x = 0; x < m_definitions.size(); x++) {
            m_definitions.get(x).setDescription(map.get(m_definitions.get(x).getName()));
        }
    }
}
