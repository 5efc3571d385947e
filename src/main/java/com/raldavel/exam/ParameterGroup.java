package com.raldavel.exam;

import com.raldavel.util.collections.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A group of parameters. This gives the parameter a first level grouping and
 * storage. Also this allows for a row of Parameter data with a listing of
 * units. Parameters are accessed by their case insensitive name.
 */
public class ParameterGroup {
	private String m_strName = "";
	private String m_strDesc = "";
	private CaseInsensitiveMap<Parameter> m_hmParamsByName;
	private ArrayList<ParameterUnit> m_alUnits;

	/**
	 * Pairs a parameter name with its unit. Kept in add order and apart from the map, so removing
	 * a parameter leaves its unit behind.
	 */
	class ParameterUnit {
		String m_strParameterName;
		String m_strUnit;

		ParameterUnit(String name, String unit) {
			m_strParameterName = name;
			m_strUnit = unit;
		}

		public String toString() {
			return m_strParameterName + "=" + m_strUnit;
		}
	}

	/**
	 * Parameters are copied and re-added, which links each copy to the new group. Units are not
	 * carried over.
	 */
	public ParameterGroup copy() {
		ParameterGroup copy = new ParameterGroup(m_strName, m_strDesc);
		for (String key : m_hmParamsByName.keySet()) {
			copy.add(m_hmParamsByName.get(key).copy());
		}
		return copy;
	}

	/**
	 * Defines a group with the specified name.
	 */
	public ParameterGroup(String strName, String desc) {
		m_hmParamsByName = new CaseInsensitiveMap<Parameter>();
		m_alUnits = new ArrayList<ParameterUnit>();
		// The name is upper-cased here, and Parameter.getObjectAtIndex compares against upper-case
		// group names. A null name throws NullPointerException. The default constructor leaves the
		// name as "".
		m_strName = strName.toUpperCase();
		m_strDesc = desc;
	}

	/**
	 * Default Constructor
	 */
	public ParameterGroup() {
		m_hmParamsByName = new CaseInsensitiveMap<Parameter>();
		m_alUnits = new ArrayList<ParameterUnit>();
	}

	/**
	 * Get Group Name
	 * 
	 * @return name of the group, upper case
	 */
	public String getName() {
		return m_strName;
	}

	public String getDescription() {
		return m_strDesc;
	}

	/**
	 * Add a parameter to the group.
	 * 
	 * @param parameter
	 *            - Parameter to add
	 */
	public void add(Parameter parameter) {
		// The key is the parameter's name at the time of adding; a later setName does not re-key
		// it.
		parameter.addToGroup(this);
		m_hmParamsByName.put(parameter.getName(), parameter);
	}

	/**
	 * Add a parameter to the group, with a unit value.
	 * 
	 * @param parameter
	 *            - Parameter to be stored with the unit
	 * @param strUnit
	 *            - unit name to be stored with the parameter name
	 */
	public void addMeasure(Parameter parameter, String strUnit) {
		add(parameter);
		// Units are not de-duplicated. Adding the same name twice stores two pairs, and getUnit
		// returns the first.
		m_alUnits.add(new ParameterUnit(parameter.getName(), strUnit));
	}

	/**
	 * Add a parameter to the group, with the unit set to "m" the parameter is
	 * a distance.
	 * 
	 * @param parameter
	 *            - Parameter to be stored with the unit
	 */
	public void addMeasureM(Parameter parameter) {
		add(parameter);
		m_alUnits.add(new ParameterUnit(parameter.getName(), "m"));
	}

	/**
	 * Transfer the list of parameter units into a parameter of the group,
	 * holding pairs of parameter name and unit.
	 * 
	 * @param strName
	 *            - The name of the "row" to use, could be FIELDS, or
	 *            COL_ENTRIES.
	 */
	public void storeAccumulatedUnits(String strName) {
		ArrayList<String> alUnitData = new ArrayList<String>();

		// Produces one STRING parameter that alternates name and unit, e.g. X, m, Y, s. The unit
		// list is not cleared afterwards.
		for (ParameterUnit unit : m_alUnits) {
			alUnitData.add(unit.m_strParameterName);
			alUnitData.add(unit.m_strUnit);
		}
		add(new Parameter(strName, alUnitData, Parameter.DataType.STRING,
				"unit of each matching, see FIELDS for the parameter names"));
	}

	/**
	 * Deletes a parameter by name.
	 * 
	 * @param strName
	 *            - The name of the parameter to remove.
	 */
	public void remove(String strName) {
		m_hmParamsByName.remove(strName);
	}

	/**
	 * Get parameter from the case insensitive name.
	 * 
	 * @param strName
	 *            - the name of the parameter
	 * @return The parameter, or null if no parameter with that name.
	 */
	public Parameter get(String strName) {
		return m_hmParamsByName.get(strName);
	}

	/**
	 * Get parameter from the names given. (wrapper for better readability)
	 * 
	 * @param name
	 *            - The parameter of the name to get.
	 * @return The parameter with the given name, null if none such.
	 */
	public Parameter get(Parameter.ParameterName name) {
		return m_hmParamsByName.get(name.toString());
	}

	/**
	 * Bundles all of the Parameters in the group to a group of objects at the
	 * index in the row.
	 * 
	 * @param index
	 *            - index to get the data at.
	 * @return - list of the parameter values at that index
	 */
	public ArrayList<Object> getRowAtIndex(int index) {
		ArrayList<Object> params = new ArrayList<Object>();
		// Order follows the map's iteration order; use getRowAtIndexOrdered when column order
		// matters.
		for (Parameter param : m_hmParamsByName.values()) {
			params.add(param.getObjectAtIndex(index));
		}
		return params;
	}

	/**
	 * Returns a list of all members of the group in the specified order.
	 * 
	 * @param index
	 *            - The index of the data.
	 * @param names
	 *            - The order of the parameter names that should be written.
	 * @return - The list of objects at that index.
	 */
	public ArrayList<Object> getRowAtIndexOrdered(int index, String[] names) {
		ArrayList<Object> params = new ArrayList<Object>();
		// A name with no matching parameter adds nothing, so the row can be shorter than names and
		// later columns shift left.
		for (String name : names) {
			for (Parameter param : m_hmParamsByName.values()) {
				if (param.getName().equalsIgnoreCase(name)) {
					params.add(param.getObjectAtIndex(index));
					break;
				}
			}
		}
		return params;
	}

	/**
	 * Check to see what the longest row is/has.
	 * 
	 * @return The maximum number of values from a single parameter.
	 */
	public int getRowLength() {
		// Gives 0 for an empty group.
		int maxValue = 0;
		for (Parameter parameter : m_hmParamsByName.values()) {
			maxValue = Math.max(maxValue, parameter.getValueCount());
		}
		return maxValue;
	}

	/**
	 * Get the unit name of the specified parameter. Units are defined when the
	 * group is created.
	 * 
	 * @param strName
	 *            - The name of the parameter to get the data for.
	 * @return - The units set for the parameter.
	 */
	public String getUnit(String strName) {
		String ret = "";
		for (ParameterUnit p : m_alUnits) {
			// An exact, case-sensitive match, unlike parameter lookup. An unknown name gives "".
			if (p.m_strParameterName.equals(strName)) {
				ret = p.m_strUnit;
				break;
			}
		}
		return ret;
	}

	public boolean contains(String strName) {
		return m_hmParamsByName.containsKey(strName);
	}

	/**
	 * Check whether any parameter is named strName followed by an optional
	 * number.
	 * 
	 * @param strName The name to check for, "p" would match p, p1, p2.
	 * @return
	 */
	public boolean containsNumberedParameter(String strName) {
		// strName is used as a regex. Both the pattern and the keys are upper-cased, so case is
		// ignored. "P" matches "p" and "P12", but not "P1a".
		String pat = strName.toUpperCase()+"[0-9]*";
		Pattern p = Pattern.compile(pat);
		Set<String> keys = m_hmParamsByName.keySet();
		for(String key : keys) {
			Matcher matcher = p.matcher(key.toUpperCase());
			if (matcher.matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the list of all the ordered names of the parameters matching.
	 * @param strName Base name for the pattern to check.
	 * @return The arraylist fo names, the parameters are stored with a trailing number.
	 */
	public ArrayList<String> getNumberedParameterNames(String strName) {
		ArrayList<String> params = new ArrayList<String>();
		String pat = strName.toUpperCase()+"[0-9]*";
		Pattern p = Pattern.compile(pat);
		Set<String> keys = m_hmParamsByName.keySet();
		for(String key : keys) {
			Matcher matcher = p.matcher(key.toUpperCase());
			if (matcher.matches()) {
				params.add(key);
			}
		}
		if (params.size() > 1)
			params.sort(new PNumNameCompare(strName));
		return params;
	}

	public static class PNumNameCompare implements Comparator<String> {
		String m_base;
		public PNumNameCompare(String base) {
			m_base = base;
		}
		@Override
		public int compare(String o1, String o2) {
			int val1 = numberOf(o1);
			int val2 = numberOf(o2);
			if (val1 > val2) {
				return 1;
			} else if (val1 < val2) {
				return -1;
			}
			return 0;
		}

		private int numberOf(String name) {
			String digits = name.substring(m_base.length());
			return digits.isEmpty() ? -1 : Integer.parseInt(digits);
		}
	}

	/**
	 * Check the number of parameters held in the group.
	 * 
	 * @return
	 */
	public int countParameters() {
		return m_hmParamsByName.size();
	}
	
	/**
	 * returns the names of all the parameters in the group.
	 * 
	 * @return
	 */
	public String[] getNames() {
		Set<String> keys = m_hmParamsByName.keySet();
		return keys.toArray(new String[0]);
	}

	/**
	 * Get a list of the parameters held in the group.
	 * 
	 * @return array of parameters, sorted on the names
	 */
	public Parameter[] getParameters() {
		return getParameters(true);
	}

	/**
	 * Get a list of the parameters from the group.
	 * 
	 * @param bSort
	 *            - True if the return list should be sorted on the paramter
	 *            name. False if the order is undefined.
	 * @return The list of Parameter objects.
	 */
	public Parameter[] getParameters(boolean bSort) {
		// Sorts with case-sensitive compareTo, so "Z" comes before "a".
		Collection<Parameter> parameters = m_hmParamsByName.values();
		Parameter[] ret = parameters.toArray(new Parameter[0]);
		if (bSort)
			Arrays.sort(ret,
					(Parameter o1, Parameter o2) -> (o1.getName().compareTo(o2
							.getName())));
		return ret;
	}

	/**
	 * Compare two groups, they are the same if they hold the same parameters
	 * and they have the same name and description
	 * 
	 * @param o - Object to be compared to this group.
	 * @return - True if identical, not just equivalent.
	 */
	public boolean equals(Object o) {
		if (o instanceof ParameterGroup) {
			ParameterGroup g = (ParameterGroup) o;
			if (m_hmParamsByName.size() != g.m_hmParamsByName.size()) {
				return false;
			}
			// The order of entries does not matter. Units are not compared.
			for (String key : m_hmParamsByName.keySet()) {
				if (!g.m_hmParamsByName.containsKey(key)
						|| !m_hmParamsByName.get(key).equals(
								g.m_hmParamsByName.get(key))) {
					return false;
				}
			}
			return m_strName.equals(g.m_strName)
					&& m_strDesc.equals(g.m_strDesc);
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Group " + m_strName);
		for (Parameter p : m_hmParamsByName.values()) {
			sb.append("\n");
			sb.append(p.toString());
		}
		return sb.toString();
	}

}
