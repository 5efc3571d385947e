package com.raldavel.exam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * This represents a single parameter for a block or run in an experiment. There
 * are different types of parameters. Each is a name and a value. The value can
 * only be of a single type.
 * 
 * 
 */
public class Parameter {
	/**
	 * Same string that convertToColour writes for a negative colour value when no image table is
	 * given.
	 */
	public static final String DEFAULT_TARGET_COLOUR = "255000000000";

	/**
	 * This defines what data values are held in a parameter.
	 * 
	 * 
	 */
	public enum DataType {
		/**
		 * The labels differ from the constant names: BYTE is labelled boolean and SHORT holds int
		 * values. toString returns the label, not the constant name.
		 */
		STRING("string"), BYTE("boolean"), SHORT("integer"), FLOAT("float");
		private String m_value;

		DataType(String value) {
			m_value = value;
		}

		public String toString() {
			return m_value;
		}
	}

	/**
	 * Allows a group of parameter names to be given a type, for consistency
	 * of names and type.
	 * 
	 * 
	 */
	public static interface ParameterName {
	}

	private String m_strName = "";
	private String m_strDescription = "";
	private DataType m_DataType;
	private String[] m_strData;
	private byte[] m_byteData;
	private int[] m_intData;
	private double[] m_floatData;
	private ParameterGroup m_Group = null;

	/**
	 * Every non-null array is copied, not just the one for the current type, so values left from
	 * an earlier type carry over. The group reference is shared, but the copy is not put into that
	 * group's map.
	 */
	public Parameter copy() {
		Parameter p = new Parameter(m_strName, m_DataType, m_strDescription);
		if (m_strData != null) {
			p.m_strData = Arrays.copyOf(m_strData, m_strData.length);
		}
		if (m_byteData != null) {
			p.m_byteData = Arrays.copyOf(m_byteData, m_byteData.length);
		}
		if (m_intData != null) {
			p.m_intData = Arrays.copyOf(m_intData, m_intData.length);
		}
		if (m_floatData != null) {
			p.m_floatData = Arrays.copyOf(m_floatData, m_floatData.length);
		}
		p.m_Group = m_Group;
		return p;
	}

	/**
	 * Create an empty parameter. With the data type set but without a value.
	 */
	public Parameter(String strName, DataType type, String strDescription) {
		this(strName, type);
		m_strDescription = strDescription;
	}

	/**
	 * Create a parameter with no values, but with the correct type.
	 * 
	 * @param type
	 *            - The type of the data.
	 */
	public Parameter(String strName, DataType type) {
		m_strName = strName;
		m_DataType = type;
		// Only the array for the given type starts out empty; the other three stay null. Readers
		// for the current type depend on that array not being null.
		switch (m_DataType) {
		case STRING:
			m_strData = new String[0];
			break;
		case BYTE:
			m_byteData = new byte[0];
			break;
		case SHORT:
			m_intData = new int[0];
			break;
		case FLOAT:
			m_floatData = new double[0];
			break;
		default:
			break;
		}
	}

	/**
	 * Construct a parameter of the specified type.
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param values
	 *            - Array of objects, used based on the type given.
	 * @param type
	 *            - Type of the data
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(String strName, ArrayList values, DataType type,
			String strDescription) {
		this(strName, type, strDescription);
		m_DataType = type;
		// Each element is cast to the boxed class for the type (String, Byte, Integer or Double).
		// A list of Integer given as FLOAT throws ClassCastException rather than converting, and a
		// null numeric element throws NullPointerException when unboxed.
		switch (m_DataType) {
		case STRING:
			m_strData = (String[]) values.toArray(new String[0]);
			int maxLen = 0;
			for (String s : m_strData) {
				maxLen = Math.max(maxLen, s.length());
			}
			break;
		case BYTE:
			m_byteData = new byte[values.size()];
			for (int n = 0; n < m_byteData.length; n++) {
				m_byteData[n] = ((Byte) values.get(n)).byteValue();
			}
			break;
		case SHORT:
			m_intData = new int[values.size()];
			for (int n = 0; n < m_intData.length; n++) {
				m_intData[n] = ((Integer) values.get(n)).intValue();
			}
			break;
		case FLOAT:
			m_floatData = new double[values.size()];
			for (int n = 0; n < m_floatData.length; n++) {
				m_floatData[n] = ((Double) values.get(n)).doubleValue();
			}
			break;
		}
	}

	/**
	 * Create a parameter list with one value given.
	 * 
	 * @param name
	 *            - The name of the parameter
	 * @param value
	 *            - the single value to use
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(ParameterName name, double value, String strDescription) {
		this(name.toString(), value, strDescription);
	}

	/**
	 * Create a parameter list with one value given.
	 * 
	 * @param strName
	 *            - The name of the parameter
	 * @param value
	 *            - the single value to use
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(String strName, double value, String strDescription) {
		// The delegated constructor set an empty array, which is replaced here by a one-element
		// array.
		this(strName, DataType.FLOAT, strDescription);
		m_floatData = new double[1];
		m_floatData[0] = value;
	}

	/**
	 * Create a parameter list with the floating point values
	 * 
	 * @param name
	 *            - Name of the parameter
	 * @param values
	 *            - array of double values.
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(ParameterName name, double[] values, String strDescription) {
		this(name.toString(), values, strDescription);
	}

	/**
	 * Create a parameter list with the floating point values
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param values
	 *            - array of double values.
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(String strName, double[] values, String strDescription) {
		// The caller's array is copied, so later edits to it do not reach this parameter. A null
		// array throws NullPointerException.
		this(strName, DataType.FLOAT, strDescription);
		m_floatData = new double[values.length];
		System.arraycopy(values, 0, m_floatData, 0, values.length);
	}

	/**
	 * Create a parameter with the integer values.
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param values
	 *            - array of int values
	 */
	public Parameter(String strName, int[] values, String strDescription) {
		this(strName, DataType.SHORT, strDescription);
		m_intData = new int[values.length];
		System.arraycopy(values, 0, m_intData, 0, values.length);
	}

	/**
	 * Create parameter with all the values in the array. Each entry defined as
	 * a value of the parameter
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param values
	 *            - array of values
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(String strName, String[] values, String strDescription) {
		this(strName, DataType.STRING, strDescription);
		m_strData = new String[values.length];
		System.arraycopy(values, 0, m_strData, 0, values.length);
	}

	/**
	 * Create parameter from all the values in the array. Will be treated
	 * as boolean data so only 1 and 0 values.
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param values
	 *            - array of values
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(String strName, byte[] values, String strDescription) {
		// Values are copied as given; nothing checks that they are 0 or 1.
		this(strName, DataType.BYTE, strDescription);
		m_byteData = new byte[values.length];
		System.arraycopy(values, 0, m_byteData, 0, values.length);
	}

	/**
	 * Construct a parameter of the double values
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param values
	 *            - the values to be held as the parameter
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(String strName, List<Double> values, String strDescription) {
		this(strName, DataType.FLOAT, strDescription);
		// Entries are unboxed, so a null entry throws NullPointerException.
		m_floatData = new double[values.size()];
		for (int n = 0; n < m_floatData.length; n++) {
			m_floatData[n] = values.get(n).doubleValue();
		}
		m_DataType = DataType.FLOAT;
	}

	/**
	 * Create parameter with the single int value.
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param value
	 * @param strDescription
	 *            - Brief description of the data.
	 */
	public Parameter(String strName, int value, String strDescription) {
		this(strName, DataType.SHORT, strDescription);
		m_intData = new int[1];
		m_intData[0] = value;
	}

	/**
	 * Create Parameter with a single string value
	 * 
	 * @param name
	 *            - Name of the parameter
	 * @param value
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(ParameterName name, String value, String strDescription) {
		this(name.toString(), value, strDescription);
	}

	/**
	 * Create Parameter with a single string value
	 * 
	 * @param strName
	 *            - Name of the parameter
	 * @param value
	 * @param strDescription
	 *            Brief description of the data.
	 */
	public Parameter(String strName, String value, String strDescription) {
		this(strName, DataType.STRING, strDescription);
		m_strData = new String[1];
		m_strData[0] = value;
	}

	/**
	 * This will add the parameter to the specified group.
	 * 
	 * @param g
	 *            The group to add the parameter to.
	 */
	protected void addToGroup(ParameterGroup g) {
		m_Group = g;
	}

	/**
	 * Counts only the array for the current type; arrays left from an earlier type are not
	 * counted.
	 */
	public int getValueCount() {
		switch (m_DataType) {
		case STRING:
			return m_strData.length;
		case BYTE:
			return m_byteData.length;
		case SHORT:
			return m_intData.length;
		case FLOAT:
			return m_floatData.length;
		}
		return 0;
	}

	/**
	 * This is the name of the Parameter.
	 * 
	 * @return the Name for the parameter.
	 */
	public String getName() {
		return m_strName;
	}

	/**
	 * Change the name of the parameter.
	 * 
	 * @param strName
	 */
	public void setName(String strName) {
		m_strName = strName;
	}

	/**
	 * returns the description string for the parameter.
	 */
	public String getDescription() {
		return m_strDescription;
	}

	/**
	 * Set the text description of this parameter.
	 * 
	 * @param strDescription
	 */
	public void setDescription(String strDescription) {
		m_strDescription = strDescription;
	}

	/**
	 * The parameter group this parameter is part of
	 * 
	 * @return group for parameter, will be null if not part of one
	 */
	public ParameterGroup getGroup() {
		return m_Group;
	}

	/**
	 * Get the data type that is stored in the parameter, all are of the same
	 * type.
	 * 
	 * @return
	 */
	public DataType getDataType() {
		return m_DataType;
	}

	/**
	 * Returns an array of string data.
	 * 
	 * @return
	 */
	public String[] getStringData() {
		// Check getDataType first: if the string array was never created, as for a FLOAT
		// parameter, this throws NullPointerException. The same holds for the other typed getters.
		return Arrays.copyOf(m_strData, m_strData.length);
	}

	/**
	 * Set the value to be a string.
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		// Switches the type but leaves the other arrays in place; they still appear in copy,
		// toString and equals.
		m_strData = new String[] { value };
		m_DataType = DataType.STRING;
	}

	/**
	 * Set the array of string values for the parameter.
	 * 
	 * @param values
	 */
	public void setValues(String[] values) {
		// Keeps the caller's array without copying, so later edits to it change this parameter.
		// The same holds for the other setValues and set methods.
		m_strData = values;
		m_DataType = DataType.STRING;
	}

	/**
	 * Add string value to parameter.
	 * 
	 * @param s
	 *            - string to add
	 */
	public void add(String s) {
		// Grows the array by one on each call, so adding n values one at a time copies on the
		// order of n squared elements. The string array must already exist.
		String[] strData = new String[m_strData.length + 1];
		System.arraycopy(m_strData, 0, strData, 0, m_strData.length);
		m_strData = strData;
		m_strData[m_strData.length - 1] = s;
		m_DataType = DataType.STRING;
	}

	/**
	 * Set the byte array for the parameter values.
	 * 
	 * @param data
	 *            - array of bytes
	 */
	public void set(byte[] data) {
		m_byteData = data;
		m_DataType = DataType.BYTE;
	}

	public byte[] getByteData() {
		return Arrays.copyOf(m_byteData, m_byteData.length);
	}

	/**
	 * Get the int data from the parameter.
	 * 
	 * @return int array of values
	 */
	public int[] getIntData() {
		return Arrays.copyOf(m_intData, m_intData.length);
	}

	/**
	 * Set the parameter value to an integer.
	 * 
	 * @param value
	 *            - the value to use
	 */
	public void setValue(int value) {
		m_intData = new int[] { value };
		m_DataType = DataType.SHORT;
	}

	/**
	 * Set parameter to have an array of int values. Other values are lost.
	 * 
	 * @param values
	 */
	public void setValues(int[] values) {
		m_intData = values;
		m_DataType = DataType.SHORT;
	}

	/**
	 * Add an int value to the end of the list for the parameter
	 * 
	 * @param n
	 *            - Number to add to the end.
	 */
	public void add(int n) {
		int[] intData = new int[m_intData.length + 1];
		System.arraycopy(m_intData, 0, intData, 0, m_intData.length);
		m_intData = intData;
		m_intData[m_intData.length - 1] = n;
		m_DataType = DataType.SHORT;
	}

	/**
	 * Get the floating point data held in the parameter.
	 * 
	 * @return the parameters float data
	 */
	public double[] getFloatData() {
		return Arrays.copyOf(m_floatData, m_floatData.length);
	}

	/**
	 * Set the parameter to have a floating point value.
	 * 
	 * @param value
	 *            - new floating point value, replaces any other values held in
	 *            parameter
	 */
	public void setValue(double value) {
		m_floatData = new double[] { value };
		m_DataType = DataType.FLOAT;
	}

	/**
	 * Replace values in the parameter with the values given
	 * 
	 * @param values
	 *            - the new values to be held in the parameter
	 */
	public void setValues(double[] values) {
		m_floatData = values;
		m_DataType = DataType.FLOAT;
	}

	/**
	 * Add a floating point value to the existing values.
	 * 
	 * @param f
	 *            - the float to add to the parameter
	 */
	public void add(float f) {
		// The float is widened to double when it is stored.
		double[] floatData = new double[m_floatData.length + 1];
		System.arraycopy(m_floatData, 0, floatData, 0, m_floatData.length);
		m_floatData = floatData;
		m_floatData[m_floatData.length - 1] = f;
		m_DataType = DataType.FLOAT;
	}

	/**
	 * Get the parameter value as a scalar string.
	 * 
	 * @return the value as a string, if no values exist it returns an empty
	 *         string ("").
	 */
	public String getScalarValue() {
		// Only the first value is used. BYTE values come back as numbers such as "1", not as true
		// or false.
		switch (m_DataType) {
		case STRING:
			if (m_strData != null && m_strData.length != 0) {
				return m_strData[0];
			}
			break;
		case BYTE:
			if (m_byteData != null && m_byteData.length != 0) {
				return Byte.toString(m_byteData[0]);
			}
			break;
		case SHORT:
			if (m_intData != null && m_intData.length != 0) {
				return Integer.toString(m_intData[0]);
			}
			break;
		case FLOAT:
			if (m_floatData != null && m_floatData.length != 0) {
				return Double.toString(m_floatData[0]);
			}
			break;
		}
		return "";
	}

	/**
	 * Get the first value from the parameter as a double. String parameters
	 * and parameters without values return NaN.
	 * 
	 * @return
	 */
	public double getNumericValue() {
		switch (m_DataType) {
		case STRING:
			return Double.NaN;
		case BYTE:
			if (m_byteData != null && m_byteData.length != 0) {
				return m_byteData[0];
			}
			return Double.NaN;
		case SHORT:
			if (m_intData != null && m_intData.length != 0) {
				return m_intData[0];
			}
			return Double.NaN;
		case FLOAT:
			if (m_floatData != null && m_floatData.length != 0) {
				return m_floatData[0];
			}
			return Double.NaN;
		}
		return Double.NaN;
	}

	/**
	 * Get the object value from the array at the specified index. If the
	 * parameter has no values stored a default for the type is returned,
	 * otherwise null if the index is outside of the array range.
	 * 
	 * @param index
	 *            - the index in the array to get the data from
	 * @return The value at that index, a default for the type, or null
	 */
	public Object getObjectAtIndex(int index) {
		// The name test runs before the type switch. For any name containing colour or color in
		// any case, float data is returned as a floored integer string whatever the DataType, e.g.
		// 255.7 gives "255" and -1.5 gives "-2". Float data wins over string data, so a converted
		// colour needs its float array nulled, as convertToColour does.
		if (m_strName.toLowerCase().contains("colour")
				|| m_strName.toLowerCase().contains("color")) {
			if (m_floatData != null && m_floatData.length > index) {
				Double d = m_floatData[index];
				d = Math.floor(d);
				return Integer.toString(d.intValue());
			} else if (m_strData != null && m_strData.length > index) {
				return m_strData[index];
			}
		}
		switch (m_DataType) {
		case STRING:
			if (m_strData.length > index) {
				return m_strData[index];
			}
			break;
		case BYTE:
			if (m_byteData.length > index) {
				return m_byteData[index] == 1;
			} else if (m_byteData.length == 0) {
				// An empty BYTE parameter gives false for any index; an index past the end of a
				// non-empty one gives null.
				return false;
			}
			break;
		case SHORT:
			// The group must be set here. Group names are compared in upper case because
			// ParameterGroup stores them upper-cased. A save flag past the end of the data gives
			// FALSE rather than null.
			if (m_Group.getName().equals("USER_CHANNELS") && m_strName.equalsIgnoreCase("save")) {
				return m_intData.length > index ?
				m_intData[index] == 1 :
				Boolean.FALSE;
			} else if (m_Group.getName().equals("BLOCK_TABLE")
					&& m_strName.equalsIgnoreCase("randomized")) {
				return m_intData.length > index ?
				m_intData[index] == 1 :
				Boolean.FALSE;
			}
			if (m_intData.length > index) {
				return m_intData[index];
			} else if (m_intData.length == 0) {
				// An empty SHORT parameter gives 0 for any index; an index past the end of a
				// non-empty one gives null.
				return 0;
			}
			break;
		case FLOAT:
			if (m_floatData.length > index) {
				return m_floatData[index];
			} else if (m_floatData.length == 0) {
				return 0.0;
			}
			break;
		}
		return null;
	}

	/**
	 * Check to see if the content is a floating point ranged "colour"
	 * 
	 * @return
	 */
	public boolean isFloatColour() {
		// Uses the same name test as getObjectAtIndex. Returns false once convertToColour has
		// nulled the float data.
		return (m_strName.toLowerCase().contains("colour") || m_strName
				.toLowerCase().contains("color"))
				&& m_floatData != null && m_floatData.length > 0;
	}

	/**
	 * If a parameter is a colour, then convert the float range value to a
	 * string value. If the float value is less than zero, the colour is looked
	 * up in the image colour table, or the default target colour is used when
	 * there is no table. The resulting parameter is a string value.
	 * 
	 * @param imageTable
	 *            - The parsed image file colour table in parameter format.
	 */
	public void convertToColour(ParameterGroup imageTable) {
		// Call only while float data exists (see isFloatColour). The float array is nulled at the
		// end, so a second call throws NullPointerException.
		if (imageTable != null && imageTable.contains("USED"))
			imageTable.remove("USED");
		m_DataType = DataType.STRING;
		m_strData = new String[m_floatData.length];
		for (int x = 0; x < m_floatData.length; x++) {
			// intValue truncates toward zero: 12.9 gives "12", and -3.7 gives the table key "-3".
			Integer val = Double.valueOf(m_floatData[x]).intValue();
			if (m_floatData[x] < 0) {
				if (imageTable == null) {
					// The Target Colour.
					m_strData[x] = "255000000000";
				} else {
					Parameter colour = imageTable.get(val.toString());
					m_strData[x] = colour.getStringData()[0];
				}
			} else {
				m_strData[x] = val.toString();
			}
		}
		// With the float array gone, getObjectAtIndex and isFloatColour use the new strings.
		m_floatData = null;
	}
	
	/**
	 * Each value is wrapped in brackets, e.g. bytes 1,0,1 give "[1][0][1]". Empty or null data
	 * gives "".
	 */
	public String asString() {
		StringBuilder sbRet = new StringBuilder();
		switch (m_DataType) {
			case STRING:
				if (m_strData == null)
					break;
				for (String s : m_strData) {
					sbRet.append('[');
					sbRet.append(s);
					sbRet.append(']');
				}
				break;
			case BYTE:
				if (m_byteData == null)
					break;
				for (byte b : m_byteData) {
					sbRet.append('[');
					sbRet.append(b);
					sbRet.append(']');
				}
				break;
			case SHORT:
				if (m_intData == null)
					break;
				for (int n : m_intData) {
					sbRet.append('[');
					sbRet.append(n);
					sbRet.append(']');
				}
				break;
			case FLOAT:
				if (m_floatData == null)
					break;
				for (double n : m_floatData) {
					sbRet.append('[');
					sbRet.append(n);
					sbRet.append(']');
				}
				break;
		}
		return sbRet.toString();
	}

	@Override
	public String toString() {
		// The group must be set. Only the first non-null array is printed, checked as string, then
		// int, then float, whatever the DataType; byte data is never printed.
		StringBuilder sb = new StringBuilder(m_Group.getName() + ":" + m_strName + "\n");
		if (m_strData != null) {
			for (String s : m_strData) {
				sb.append("\t");
				sb.append(s);
				sb.append("\n");
			}
		} else if (m_intData != null) {
			sb.append("\t");
			for (int n : m_intData) {
				sb.append(n);
				sb.append(' ');
			}
		} else if (m_floatData != null) {
			sb.append("\t");
			for (double n : m_floatData) {
				sb.append(n);
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Parameter)) {
			return false;
		}
		Parameter p = (Parameter) o;
		// Compares all four arrays, including ones left from an earlier type, and compares groups
		// by name only. DataType itself is not compared. Both parameters need a group.
		return m_strName.equals(p.m_strName)
				&& m_strDescription.equals(p.m_strDescription)
				&& m_Group.getName().equals(p.m_Group.getName())
				&& Arrays.equals(m_strData, p.m_strData)
				&& Arrays.equals(m_byteData, p.m_byteData)
				&& Arrays.equals(m_intData, p.m_intData)
				&& Arrays.equals(m_floatData, p.m_floatData);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_strName, m_strDescription);
	}
}
