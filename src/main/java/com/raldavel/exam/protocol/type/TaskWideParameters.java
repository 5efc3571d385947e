/*
 * Holds a protocol's task-wide parameters, built either from a pair of list strings or from a
 * ParameterGroup, and writes them back as list strings. The string path pairs each value entry
 * with its definition by name and sorts the result by name. The group path keeps the order
 * returned by ParameterUtils and leaves out "USED".
 */
package com.raldavel.exam.protocol.type;

import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.protocol.ParameterUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Deals with the list of Task wide parameters in a protocol
 */
public class TaskWideParameters
{
	private ArrayList<TaskWideParameter> m_alParameters;
	/**
	 * Only the string constructor sets this, and getDefinitionsString then returns it unchanged;
	 * the group constructor leaves it null so definitions are rebuilt.
	 */
	private String m_originalDefinitionString = null;

	public TaskWideParameters(String valuesInput, String definitionsInput)
	{
		m_alParameters = new ArrayList<TaskWideParameter>();
		m_originalDefinitionString = definitionsInput;

		// Either input being empty or "[]" yields no parameters, but the definitions string is
		// still kept.
		if (valuesInput.isEmpty() || m_originalDefinitionString.isEmpty() ||
				valuesInput.equals("[]") || m_originalDefinitionString.equals("[]"))
		{
			return;
		}

		String[] items = TypeUtils.parseListString(valuesInput);
		String[] defs = TypeUtils.parseListString(definitionsInput);

		for (String item : items)
		{
			// The first comma-separated token is the name, and it is compared with the first token
			// of each definition. A value with no matching definition is dropped.
			String[] wItems = item.replace("[", "").replace("]", "").replaceAll("'", "").split(", ");

			for (String def : defs)
			{
				String[] wDefs = def.replace("[", "").replace("]", "").replaceAll("'", "").split(", ");

				if (wDefs[0].equals(wItems[0]))
				{
					m_alParameters.add(new TaskWideParameter(item, def));
					break;
				}
			}
		}

		// sort parameters
		m_alParameters.sort(Comparator.comparing(o -> o.getDefinition().getName()));
	}

	/**
	 * New format from ParameterGroup
	 * 
	 * @param parameterGroup the group holding the parameters, may be null
	 */
	public TaskWideParameters(ParameterGroup parameterGroup)
	{
		m_alParameters = new ArrayList<TaskWideParameter>();

		// leave empty
		if (parameterGroup == null)
		{
			return;
		}
	
		// The group is copied so that removing "USED" does not change the caller's group.
		parameterGroup = parameterGroup.copy(); // don't modify original
		
		// remove used parameter
		if (parameterGroup.contains("USED"))
		{
			parameterGroup.remove("USED");
		}

		List<Parameter> params = ParameterUtils.getParametersInOrder(parameterGroup);
		params.stream().forEach(p -> m_alParameters.add(new TaskWideParameter(p)));
	}

	public ArrayList<String> getParameterNames()
	{
		ArrayList<String> retVal = new ArrayList<String>();

		for (TaskWideParameter param : m_alParameters)
		{
			retVal.add(param.getDefinition().getName());
		}

		return retVal;

	}

	public boolean containsParameter(String parameterName)
	{
		return getParameterNames().contains(parameterName);
	}

	/**
	 * Get this list of parameters as a definitions String .
	 * 
	 * @return the definitions string
	 */
	public String getDefinitionsString()
	{
		// The kept string is returned as given, even if parameter definitions were changed later;
		// a blank string gives "[]".
		if (m_originalDefinitionString != null)
		{
			if (m_originalDefinitionString.trim().isEmpty())
			{
				return "[]";
			}

			return m_originalDefinitionString;
		}

		if (m_alParameters.size() < 1)
		{
			return "[]";
		}

		StringBuilder sb = new StringBuilder("");
		sb.append("[");
		for (TaskWideParameter parameter : m_alParameters)
		{
			sb.append(parameter.getDefinitionString());
			sb.append(", ");
		}

		// Cuts the trailing ", ", giving for two parameters "['a', 'int'], ['b', 'float']" inside
		// the outer brackets.
		sb = new StringBuilder(sb.substring(0, sb.length() - 2));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Get this list of parameters as a values String.
	 * 
	 * @return the values string
	 */
	public String getValuesString()
	{
		if (m_alParameters.size() < 1)
		{
			return "[]";
		}

		StringBuilder sb = new StringBuilder("");
		sb.append("[");
		for (TaskWideParameter parameter : m_alParameters)
		{
			sb.append(parameter.getValueString());
			sb.append(", ");
		}

		sb = new StringBuilder(sb.substring(0, sb.length() - 2));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Throws for an index outside 0 to size minus 1; the order is the sorted order for the string
	 * path and the group order for the group path.
	 */
	public TaskWideParameter getParameterByIndex(int index)
	{
		return m_alParameters.get(index);
	}

}
