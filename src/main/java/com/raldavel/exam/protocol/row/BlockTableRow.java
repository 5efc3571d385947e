/*
 * Row of a block table that differs from a plain typed row in two ways: inferred default columns
 * never keep a colour type, and group values come from the group's ordered row lookup.
 */
package com.raldavel.exam.protocol.row;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.type.Definitions;

public class BlockTableRow extends TypedRow {

    public BlockTableRow(String[] items, Definitions definitions) {
        super(items, definitions);
    }

    public BlockTableRow(ParameterGroup parameterGroup, Definitions definitions, int index) {
        super(parameterGroup, definitions, index);
    }

    @Override
    protected void buildDefaultDefinitions(String[] items)
    {
        // Types are inferred first and any colour type then becomes a string, so colour-looking
        // cells are kept as their text.
        super.buildDefaultDefinitions(items);
        m_definitions.replaceColoursWithStrings();
    }

    @Override
    protected void build(ParameterGroup parameterGroup, int index) {
        // Names follow definition order, so the ordered lookup returns the values in column order.
        String[] names = new String[m_definitions.size()];
        for (int x=0; x<names.length; x++)
        {
            names[x] = m_definitions.get(x).getName();
        }
        for (Object obj : parameterGroup.getRowAtIndexOrdered(index, names))
        {
            m_alValues.add(obj);
        }
    }
}
