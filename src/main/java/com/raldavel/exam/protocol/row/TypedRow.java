/*
 * Holds one table row as typed values paired with the column definitions that typed them. A row
 * comes either from text items, each parsed by its column's data type, or from one index across
 * the parameters of a group. When no definitions are given, defaults are inferred from the data
 * itself. Subclasses change how defaults are inferred or how group values are fetched by
 * overriding the protected build hooks, which each constructor calls as its last step.
 */
package com.raldavel.exam.protocol.row;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.type.Definitions;
import com.raldavel.exam.protocol.type.TypeUtils;

import java.util.ArrayList;

public class TypedRow {

    /**
     * Parsed values in column order; this may include extra trailing values that have no
     * definition.
     */
    protected ArrayList<Object> m_alValues;
    protected Definitions m_definitions;

    public TypedRow(String[] items, Definitions definitions) {

        // An empty array leaves both fields null, so getValues returns null.
        if (items.length == 0) {
            return;
        }
        m_alValues = new ArrayList<>();
        m_definitions = definitions;
        // A row delivered as one "a, b, c" string is split as Definitions splits it, so the values
        // match the columns.
        if (items[0].contains(",")) {
            items = items[0].split(", ");
        }
        if (m_definitions == null || m_definitions.size() == 0) {
            buildDefaultDefinitions(items);
        }
        build(items);
    }


    public TypedRow(ParameterGroup parameterGroup, Definitions definitions, int index) {
        m_alValues = new ArrayList<>();
        m_definitions = definitions;
        // Removes the USED parameter from the caller's own group before columns or values are
        // read, so it never becomes a column.
        if (parameterGroup.contains("USED")) {
            parameterGroup.remove("USED");
        }
        if (m_definitions == null || m_definitions.size() == 0) {
            m_definitions = new Definitions(parameterGroup);
        }
        build(parameterGroup, index);
    }

    protected void build(ParameterGroup parameterGroup, int index)
    {
        // Values are read in definition order, one per name, at the same index in each parameter.
        for (String name : m_definitions.getItemNames()) {
            m_alValues.add(parameterGroup.get(name).getObjectAtIndex(index));
        }
    }

    protected void build(String[] items)               //  only when item[0] != "none"
    {
        if (items.length == 0 || (items.length == 1 && items[0].equalsIgnoreCase("none"))) {
            return;
        }
        // There must be at least as many items as definitions; each item is trimmed and then
        // converted by its column's data type.
        for (int x = 0; x < m_definitions.size(); x++) {
            String dataType = m_definitions.get(x).getDataType();
            items[x] = items[x].trim();
            m_alValues.add(TypeUtils.getObjectFromDefinition(dataType, items[x]));
        }
        if (items.length > m_definitions.size())  //   Stored data may have more fields than definitions
        {
            // Extra fields have no definition, so each one's type is guessed from its text alone.
            for (int x = m_definitions.size(); x < items.length; x++) {
                m_alValues.add(TypeUtils.getObjectFromString(items[x]));
            }
        }
    }

    protected void buildDefaultDefinitions(String[] items) {
        m_definitions = new Definitions(items);
    }

    public ArrayList<Object> getValues() {
        return m_alValues;
    }

    public Definitions getDefinitions() {
        return m_definitions;
    }

    public ArrayList<String> getItemNames() {
        return m_definitions.getItemNames();
    }

}
