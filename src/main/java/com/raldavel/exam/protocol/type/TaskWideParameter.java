package com.raldavel.exam.protocol.type;

import com.raldavel.exam.Parameter;

/**
 * One task-wide value paired with its name, data type and description.
 */
public class TaskWideParameter {

	private Object m_value;
	private Definition m_definition;
	
	
	/**
	 * Constructor to create a parameter with a value and a definition
	 * 
	 * @param value - the Object that represents the value of this parameter
	 * @param name - the String name of this parameter
	 * @param type - the string data type of this parameter
	 * @param description - the string description of this parameter
	 */
	TaskWideParameter(Object value, String name, String type, String description) {
		m_value = value;
		m_definition	= new Definition(name, type, description);
	}
	
	/**
	 * Constructor to create a parameter from a string and a string definition
	 * 
	 * @param inputValue - the string representation of this parameter's value
	 * @param inputDefinition - the string representation of this parameter's definition
	 */
	TaskWideParameter(String inputValue, String inputDefinition) {
		// The value looks like ['name', 'value'] and the definition like ['name', 'type'].
		// Brackets and quotes are stripped, including any inside the value. A value containing ",
		// " splits further, and only its first piece is kept.
		inputValue = inputValue.replace("[", "").replace("]", "").replaceAll("'", "");
		inputDefinition = inputDefinition.replace("[", "").replace("]", "").replaceAll("'", "");

		String[] data = inputValue.split(", ", -1);
		String[] def = inputDefinition.split(", ");
		
		// Description is left unset because the definition string carries none.
		m_definition = new Definition(def[0], def[1]);
		m_value = TypeUtils.getObjectFromDefinition(m_definition.getDataType(), data[1]);
	}
	
	TaskWideParameter(Parameter parameter) {
		m_definition = new Definition(parameter.getName(), parameter.getDataType().toString(), parameter.getDescription());
		// Only the parameter's first element is kept.
		m_value = parameter.getObjectAtIndex(0);
	}
	
	
	/**
	 * Get this parameter's value
	 * 
	 * @return - the object that represents this parameter's value
	 */
	public Object getValue() {
		return m_value;
	}
	
	/**
	 * Set this parameter's value
	 * 
	 * @param value - the value to set this to
	 */
	public void setValue(Object value) {
		// An empty string is stored as "0" so that a blank value is never kept.
		if (value instanceof String)
		{
			if (value.toString().isEmpty())
			{
				value = "0";
			}
		}

		m_value = value;
	}
	
	/**
	 * Get this parameter's definition
	 * 
	 * @return - the definition object for this parameter
	 */
	public Definition getDefinition() {
		return m_definition;
	}
	
	/**
	 * Set this parameter's definition
	 * 
	 * @param definition - the Definition object to set this to
	 */
	public void setDefinition(Definition definition) {
		m_definition = definition;
	}
	
	/**
	 * Set this parameter's definition
	 * 
	 * @param name the name of this parameter
	 * @param type The data type
	 * @param description The description
	 */
	public void setDefinition(String name, String type, String description) {
		m_definition = new Definition(name, type, description);
	}
	
	/**
	 * Get a string suitable for saving this parameter's value
	 * 
	 * @return - {@link String} represntation of this parameter's value
	 */
	public String getValueString() {
		// The value is written unescaped with toString and must survive the string constructor's
		// stripping and splitting.
		StringBuilder sb = new StringBuilder("");
		sb.append("['");
		sb.append(m_definition.getName());
		sb.append("', '");
		sb.append(m_value);
		sb.append("']");
		
		return sb.toString();
	}
	
	/**
	 * Get a string suitable for saving this parameter's definition
	 * 
	 * @return -{@link String} representation of this parameter's definition
	 */
	public String getDefinitionString() {
		// The description is not written.
		StringBuilder sb = new StringBuilder("");
		sb.append("['");
		sb.append(m_definition.getName());
		sb.append("', '");
		sb.append(m_definition.getDataType());
		sb.append("']");
		
		return sb.toString();
	}
}
