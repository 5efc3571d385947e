/*
 * Holds the block table, a five-column matrix of TP list, List reps, Catch TP list, Randomized and
 * Block reps, built from a list string or from a ParameterGroup. Both paths use the fixed column
 * layout and attach localized descriptions looked up through Strings.
 */
package com.raldavel.exam.protocol.matrix;

import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.row.BlockTableRow;
import com.raldavel.exam.protocol.row.TypedRow;
import com.raldavel.exam.protocol.type.Definitions;
import com.raldavel.resources.Strings;

import java.util.HashMap;

public class BlockTableMatrix extends TypedMatrix {

    public BlockTableMatrix(String inputLine, String defsLine) {
        super(inputLine, getDefsLine());
        assignDescriptions();
        // Rows are parsed by splitting on commas, so a first-column value carries its commas as
        // ~~, and they are restored here once every row exists.
        m_alTable.forEach((typedRow) -> typedRow.getValues().set(0, typedRow.getValues().get(0).toString().replace("~~", ",")));
    }

    public BlockTableMatrix(ParameterGroup parameterGroup) {
        m_definitions = new Definitions(getDefsLine());
        assignDescriptions();
        super.createMatrixFromParameterGroup(parameterGroup);
        // Runs after the rows are built, so rows are created against the definitions as they were
        // before this call.
        m_definitions.replaceColoursWithStrings();
    }

    @Override
    protected TypedRow getRowObject(String[] vals) {
        return new BlockTableRow(vals, m_definitions);
    }

    @Override
    protected TypedRow getRowObject(ParameterGroup parameterGroup, int index) {
        return new BlockTableRow(parameterGroup, m_definitions, index);
    }

    private static String getDefsLine() {
        return "[['TP list', 'string'], ['List reps', 'integer'], ['Catch TP list', 'string'], ['Randomized', 'boolean'], ['Block reps', 'integer']]";
    }

    /**
     * Looks each description up by resource key; a column name missing from the map gets null.
     */
    private void assignDescriptions() {
        HashMap<String, String> map = new HashMap<>();
        map.put("TP list", Strings.getString("tp.list.desc"));
        map.put("List reps", Strings.getString("list.reps.desc"));
        map.put("Catch TP list", Strings.getString("catch.tp.list.desc"));
        map.put("Randomized", Strings.getString("randomized.desc"));
        map.put("Block reps", Strings.getString("block.reps"));
        for (int x = 0; x < m_definitions.size(); x++) {
            m_definitions.get(x).setDescription(map.get(m_definitions.get(x).getName()));
        }
    }
}
