/*
 * Ordered list of column definitions for a table row. It is built from one of three sources: the
 * list string that toString writes, the parameters of a group, or sample values whose types are
 * inferred. Rows look columns up by position through size and get. Names and descriptions come
 * back as lists in that same column order.
 */
package com.raldavel.exam.protocol.type;

import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.ParameterUtils;

import java.util.ArrayList;
import java.util.List;

public class Definitions {
    private ArrayList<Definition> m_alDefinitions;

    public Definitions()
    {
        m_alDefinitions = new ArrayList<>();
    }

    public Definitions(String defsInput)
    {
        this();
        // Null, an empty string, [] or none all give no columns.
        if (defsInput == null || defsInput.isEmpty() || defsInput.equals("[]") || defsInput.equalsIgnoreCase("none"))
        {
            return;
        }
        String[] defs = TypeUtils.parseListString(defsInput);
        for (String line : defs)
        {
            // Each entry has its quotes removed and is cut at its first comma, so 'speed', 'int'
            // gives name speed and type int. An entry without a comma throws.
            line = line.replaceAll("'", "");
            String name = line.substring(0, line.indexOf(",")).trim();
            String type = line.substring(line.indexOf(",") + 1, line.length()).trim();
            m_alDefinitions.add(new Definition(name, type));
        }
    }

    public Definitions(ParameterGroup parameterGroup)
    {
        this();
        if (parameterGroup.contains("USED"))
        {
            parameterGroup.remove("USED");
        }
        // Columns follow the order that ParameterUtils returns, and their names are lowercased.
        List<Parameter> pararmeters = ParameterUtils.getParametersInOrder(parameterGroup);
        for (Parameter parameter : pararmeters)
        {
            String type;
            String name = parameter.getName().toLowerCase();
            String description= parameter.getDescription();
            // Any name containing colour or color is given the colour type, whatever the
            // parameter's own data type.
            if (parameter.getName().toLowerCase().contains("colour") || parameter.getName().toLowerCase().contains("color"))
            {
                type = TypeUtils.TYPE.COLOUR.getTag();
            }
            else
            {
                type = parameter.getDataType().toString();
            }
            m_alDefinitions.add(new Definition(name, type, description));
        }
    }

    public Definitions(String[] items)     // default   data
    {
        this();
        String defaultName = "col";
        if (items[0].contains(","))
        {
            items = items[0].split(", ");
        }
        // Columns are named col1, col2 and so on, and each type is inferred from its sample value;
        // three values give col1 to col3.
        for (int x=0; x<items.length; x++)
        {
            Definition def = new Definition(defaultName + Integer.toString(x + 1), TypeUtils.getTypeDefinitionString(items[x]));
            m_alDefinitions.add(def);
        }
    }

    public int size()
    {
        return m_alDefinitions.size();
    }

    public Definition get(int index)
    {
        // An index past the end returns null instead of throwing.
        if (m_alDefinitions == null || m_alDefinitions.size() <= index)
        {
            return null;
        }
        return m_alDefinitions.get(index);
    }

    public ArrayList<String> getItemNames()
    {
        ArrayList<String> retVal = new ArrayList<>();
        for (Definition def : m_alDefinitions)
        {
            retVal.add(def.getName());
        }
        return retVal;
    }

    public ArrayList<String> getColumnTips()
    {
        ArrayList<String> retVal = new ArrayList<>();
        for (Definition def : m_alDefinitions)
        {
            retVal.add(def.getDescription());
        }
        return retVal;
    }

    /**
     * Only exact COLOUR tags are changed; names and descriptions stay as they are.
     */
    public void replaceColoursWithStrings()
    {
        for (Definition definition : m_alDefinitions) {
            if (definition.getDataType().equals(TypeUtils.TYPE.COLOUR.getTag())) {
                definition.setDataType(TypeUtils.TYPE.STRING.getTag());
            }
        }
    }

    @Override
    public String toString()
    {
        if (m_alDefinitions.size() < 1)
        {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Definition definition : m_alDefinitions)
        {
            sb.append(definition.toString());
            sb.append(", ");
        }
        // Drops the final separator, so two columns give [['a', 'int'], ['b', 'double']].
        sb = new StringBuilder(sb.substring(0, sb.length() - 2));
        sb.append("]");
        return sb.toString();
    }
}
