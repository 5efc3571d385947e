/*
 * Stores a table as a list of TypedRow objects sharing one Definitions instance that names and
 * types each column. A table is parsed from a nested list string or read row by row from a
 * ParameterGroup, and in both cases the overridable getRowObject creates each row so subclasses
 * can supply their own row types. dataToString writes the rows back in nested list form, dropping
 * trailing rows that hold only empty or zero values.
 */
package com.raldavel.exam.protocol.matrix;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.row.TypedRow;
import com.raldavel.exam.protocol.type.AbstractTableReference;
import com.raldavel.exam.protocol.type.Definitions;
import com.raldavel.exam.protocol.type.Load;
import com.raldavel.exam.protocol.type.Target;
import com.raldavel.exam.protocol.type.TypeUtils;

import java.util.ArrayList;

/**
 * The table should be a matrix, but can have different types in each column.
 */
public class TypedMatrix {

    /**
     * Null until a constructor or create method assigns it; the no-argument constructor leaves it
     * null.
     */
    ArrayList<TypedRow> m_alTable;
    Definitions m_definitions;

    public TypedMatrix() {
        //intentional no-op
    }

    /**
     * An input of [] gives empty definitions whatever defsLine says. Otherwise defsLine is used
     * unless it is null or [], and if that leaves no columns the definitions are derived from the
     * parsed entries of inputLine.
     */
    public TypedMatrix(String inputLine, String defsLine) {
        if (inputLine.trim().equals("[]")) {//if it is an empty matrix
            m_definitions = new Definitions();
            createMatrixFromString(inputLine);
            return;
        }
        if (defsLine == null || defsLine.trim().equals("[]")) {
            //no defs specified
        } else {
            m_definitions = new Definitions(defsLine);
        }
        if (m_definitions == null || m_definitions.size() == 0) {
            //createTypes
            m_definitions = new Definitions(TypeUtils.parseListString(inputLine));
        }
        createMatrixFromString(inputLine
        );
    }

    /**
     * A null group yields an empty table with empty definitions; otherwise definitions and rows
     * come from the group's copy().
     */
    public TypedMatrix(ParameterGroup parameterGroup) {
        if (parameterGroup == null) {
            m_alTable = new ArrayList<>();
            m_definitions = new Definitions();
            return;
        }
        parameterGroup = parameterGroup.copy();
        m_definitions = new Definitions(parameterGroup);
        createMatrixFromParameterGroup(parameterGroup);
    }

    protected TypedRow getRowObject(String[] vals) {
        return new TypedRow(vals, m_definitions);
    }

    protected TypedRow getRowObject(ParameterGroup parameterGroup, int index) {
        return new TypedRow(parameterGroup, m_definitions, index);
    }

    /**
     * Runs inside the constructor, so a subclass's getRowObject is called before that subclass's
     * constructor body and field initializers have run, and can rely only on m_definitions.
     */
    private void createMatrixFromString(String inputString) {
        m_alTable = new ArrayList<>();
        if (inputString == null || inputString.isEmpty() || inputString.equalsIgnoreCase("none") || inputString.equals("[]")) {//it is an empty string
            return;
        }
        //comma separated values, each value is a different column
        String[] inputList = TypeUtils.parseListString(inputString.trim());
        for (String line : inputList) {//each line is a new row
            // Each entry is split on plain commas, so a value containing a comma becomes extra
            // columns.
            m_alTable.add(getRowObject(line.split(",")));
        }
    }

    protected void createMatrixFromParameterGroup(ParameterGroup parameterGroup) {
        m_alTable = new ArrayList<>();
        if (parameterGroup == null || parameterGroup.getRowLength() == 0) {//it is an empty group
            return;
        }
        //each line is a new row
        for (int x = 0; x < parameterGroup.getRowLength(); x++) {
            m_alTable.add(getRowObject(parameterGroup, x));
        }
    }

    /**
     * Joins the display strings of the row's values with ", " inside brackets; an empty row gives
     * [].
     */
    private String buildInnerArrayString(ArrayList<Object> row) {
        StringBuilder retBuilder = new StringBuilder();
        retBuilder.append("[");
        for (Object s : row) {
            retBuilder.append(TypeUtils.getDisplayString(s));
            retBuilder.append(", ");
        }
        if (retBuilder.toString().endsWith(", ")) {
            retBuilder = new StringBuilder(retBuilder.substring(0, retBuilder.length() - 2));
        }
        retBuilder.append("]");
        return retBuilder.toString();
    }

    public int getRowCount() {
        return m_alTable.size();
    }

    /**
     * Counts columns from the first row's definitions, so a table with no rows reports 0 even when
     * definitions exist.
     */
    public int getColumnCount() {
        if (m_alTable.size() > 0) {
            return m_alTable.get(0).getDefinitions().size();
        }
        return 0;
    }

    public String defsToString() {
        return m_definitions.toString();
    }

    public String dataToString() {
        StringBuilder retBuilder = new StringBuilder();

        retBuilder.append("[");

        // trailing rows holding only empty or zero values are left out
        int highestUsedIndex = getHighestNonZeroRow();
        // With -1 the result is []; for example three rows where only the first holds a non-zero
        // value produce just that first row.
        if (highestUsedIndex >= 0) {

            for (int x = 0; x <= highestUsedIndex; x++) {
                retBuilder.append(buildInnerArrayString(m_alTable.get(x).getValues()));
                retBuilder.append(", ");
            }

            if (retBuilder.toString().endsWith(", ")) {
                retBuilder = new StringBuilder(retBuilder.substring(0, retBuilder.length() - 2));
            }
        }

        retBuilder.append("]");
        return retBuilder.toString();
    }

    /**
     * Scans from the last row back and returns the first index holding a used value: a string
     * outside the empty list, a non-zero number, or a Load or Target whose isZero is false. Values
     * of any other type never count, so a row holding only such values is treated as empty; -1
     * means no row is used.
     */
    private int getHighestNonZeroRow() {
        ArrayList<String> emptyStrings = new ArrayList<>();
        emptyStrings.add("");
        emptyStrings.add("\"\"");
        emptyStrings.add("0");
        emptyStrings.add("\"0\"");
        emptyStrings.add("0.0");
        emptyStrings.add("\"0.0\"");
        for (int x = m_alTable.size() - 1; x >= 0; x--) {
            for (Object item : m_alTable.get(x).getValues()) {
                if (item instanceof String) {
                    if (((String) item).isEmpty()) {
                        continue;
                    }
                    boolean found = false;
                    for (String emptyVal : emptyStrings) {
                        if (emptyVal.equals(item)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        return x;
                    }
                } else if (item instanceof Number) {
                    if (((Number) item).doubleValue() != 0) {
                        return x;
                    }
                } else if (item instanceof Load || item instanceof Target) {
                    AbstractTableReference val = (AbstractTableReference) item;
                    if (!val.isZero()) {
                        return x;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns null for an index at or past the end; a negative index reaches ArrayList.get and
     * throws IndexOutOfBoundsException.
     */
    public TypedRow getRow(int x) {
        if (m_alTable.size() > x) {
            return m_alTable.get(x);
        } else {
            return null;
        }
    }

    /**
     * Returns the internal list itself, so changes made through it alter this matrix.
     */
    public ArrayList<TypedRow> getAllRows() {
        return m_alTable;
    }
}
