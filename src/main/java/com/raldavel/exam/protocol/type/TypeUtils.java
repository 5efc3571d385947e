/*
 * Converts protocol values between text, type tags, Java classes and display strings.
 * getTypeFromStringValue guesses a TYPE from a raw token, and getObjectFromDefinition converts the
 * token according to a type tag. getDisplayString works in the other direction and quotes strings
 * and colours. parseListString splits bracketed list text into elements and masks commas inside
 * quotes as "~~"; getDisplayString turns them back into commas. All methods are static and share
 * no state.
 */
package com.raldavel.exam.protocol.type;

import com.raldavel.exam.Parameter;
import com.raldavel.util.ImageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeUtils {
	public enum TYPE {
		STRING 		("string"),
		FLOAT 		("float"),
		BOOLEAN 	("boolean"),
		INTEGER		("integer"),
		COLOUR		("colour"),
		TARGET		("target"),
		LOAD 	    ("load"),
		UNKNOWN 	("ERROR");

		private String					m_definitionTag;

		TYPE(String definitionTag) {
			m_definitionTag = definitionTag;
		}

		public String getTag() { return(m_definitionTag);	}
	}

	/**
	 * Only four data types have a mapping here: SHORT becomes INTEGER and BYTE becomes BOOLEAN.
	 * Every other value falls through to UNKNOWN.
	 */
	public static TYPE getTypeFromParameter(Parameter.DataType parameterDataType) {
		switch (parameterDataType) {
			case STRING:
				return(TYPE.STRING);

			case SHORT:
				return(TYPE.INTEGER);
			case FLOAT:
				return(TYPE.FLOAT);

			case BYTE:
				return(TYPE.BOOLEAN);
		}
		return(TYPE.UNKNOWN);
	}

	/**
	 * "int" is accepted as an alias for "integer", and tags are then compared case-sensitively.
	 */
	public static TYPE getTypeFromString(String string) {
		if (string.equals("int"))
			string = "integer";
		for (TYPE type : TYPE.values())
			if (type.getTag().equals(string))
				return(type);
		return(TYPE.UNKNOWN);
	}

	/**
	 * FLOAT maps to Double, and COLOUR, UNKNOWN and any unmatched tag map to String, so a class is
	 * always returned.
	 */
	public static Class<?> getClassFromString (String typeString) {
		TYPE type = getTypeFromString(typeString);
		
		switch (type) {
			case STRING:   return String.class;
			case INTEGER:  return Integer.class;
			case FLOAT:    return Double.class;
			case BOOLEAN:  return Boolean.class;
			case COLOUR:   return String.class;
			case TARGET:   return Target.class;
			case LOAD:     return Load.class;
			default:       return String.class;
		}
	}
	
	/**
	 * The order of the checks decides ties. A plain integer is claimed as INTEGER before the
	 * colour test, so "255" is INTEGER, while "'255'" fails the integer parse and becomes COLOUR.
	 * A quoted token whose unquoted content is not a colour is STRING, and "true" or "false" in
	 * any case is BOOLEAN.
	 */
	public static TYPE getTypeFromStringValue(String string) {
		string = string.trim();
		if (string.contains("'") && !isValidColour(string))
			return(TYPE.STRING);

		if (string.contains(".") && isValidDouble(string))
			return(TYPE.FLOAT);

		if (string.equalsIgnoreCase(("false")) || string.equalsIgnoreCase(("true")))
			return(TYPE.BOOLEAN);

		if (isValidInteger(string))
			return(TYPE.INTEGER);

		if (isValidColour(string))
			return(TYPE.COLOUR);

		return(TYPE.UNKNOWN);
	}

	public static String getTypeDefinitionString(String string) {
		return(TypeUtils.getTypeFromStringValue(string).getTag());
	}

	/**
	 * Booleans print as True or False, and Target and Load print their getValue(). Any other
	 * object, including null, gives an empty string.
	 */
	public static String getDisplayString(Object obj) {
		if (obj instanceof String && !isValidColour((String)obj)) {
			String				retVal = (String)obj;

			retVal = retVal.replaceAll("~~", ",");
			return("'" + retVal + "'");
		} else if (obj instanceof String && isValidColour((String)obj)) {
			String				retVal = (String)obj;

			if (retVal.contains("'"))
				return(retVal);
			return("'" + retVal + "'");
		} else if (obj instanceof Boolean) {
			if ((boolean)obj)
				return("True");
			return("False");
		} else if (obj instanceof Double) {
			return(obj.toString());
		} else if (obj instanceof Integer) {
			return(obj.toString());
		} else if (obj instanceof Target) {
			return( ((Target)obj).getValue().toString() );
		} else if (obj instanceof Load) {
			return( ((Load)obj).getValue().toString() );
		}

		return("");
	}

	private static boolean isValidString(String val) {
		return(val.contains("'"));
	}

	private static boolean isValidDouble(String val) {
		try {
			@SuppressWarnings("unused")
			double d = Double.parseDouble(val);
			return(true);
		} catch (Exception ex) {
			return(false);
		}
	}

	public static boolean isValidInteger(String val) {
		try {
			@SuppressWarnings("unused")
			int n = Integer.parseInt(val.trim());
			return(true);
		} catch (Exception ex) {
			return(false);
		}
	}

	/**
	 * Quotes are removed first, so "'12'" and "12" are judged alike. An image file name counts as
	 * a colour. Any other value must parse as an int and lie between 0 and 255255255255.
	 */
	private static boolean isValidColour(String val) {
		try {
			val = val.trim();
			val = val.replaceAll("'", "");

			if (ImageUtils.isImageFileName(val))
				return(true);

			if (!isValidInteger(val))
				return(false);

		    Long longVal = Long.parseLong(val);

			if (longVal < 0L || longVal > 255255255255L)
				return(false);

			return(true);
		} catch (Exception ex) {
			return(false);
		}
	}

	/**
	 * Conversion follows the tag, not the item's content. INTEGER treats empty text as 0 and cuts
	 * at the first dot, so "12.9" gives 12. FLOAT treats empty text as 0.0, and BOOLEAN is true
	 * only for "true" in any case. Non-numeric text under INTEGER or FLOAT throws
	 * NumberFormatException.
	 */
	public static Object getObjectFromDefinition(String definition, String item) {
		TYPE type = getTypeFromString(definition);

		switch (type) {
			case STRING:   
				return item.replaceAll("'", "");

			case INTEGER:
				if (item.isEmpty())
					item = "0";
				else if (item.contains("."))
					item = item.substring(0, item.indexOf('.'));
				return(new Integer(item.trim()));
			case FLOAT:
				if (item.isEmpty())
					item = "0.0";

				return(Double.parseDouble(item));

			case BOOLEAN: 
			 return(Boolean.valueOf(item.toLowerCase()));
			case COLOUR:
				return(item.replaceAll("'", "").trim());
			case TARGET:
				return(new Target(item));
			case LOAD:
				return(new Load(item));
			default:
				return(item);
		}
	}

	public static Object getObjectFromString(String item) {
		return(getObjectFromDefinition(getTypeFromStringValue(item).getTag(), item));
	}

	/**
	 * Example: "[[1, 'a,b'], [2, 'c']]" loses "[[" and has its quoted comma masked, giving "1,
	 * 'a~~b'], [2, 'c']]". Splitting on "]" drops the trailing empty pieces, and the leading ", ["
	 * is then stripped, leaving "1, 'a~~b'" and "2, 'c'".
	 */
	public static String[] parseListString(String inputString) {		
		inputString = inputString.replace("[[", "");		

		// The non-greedy match takes each quoted run separately, so text between two quoted runs
		// is not masked.
		Pattern pat = Pattern.compile("\'.*?\'");
        Matcher inputMatcher = pat.matcher(inputString);
        while (inputMatcher.find()) {
            			
			String workString = inputMatcher.group(); 
			inputString = inputString.replace(workString,workString.replace(",","~~"));
						
		}
		String[] inputListSplit = inputString.split("]");
		 
		// The first piece has no separator. Each later piece loses its leading comma, the
		// whitespace after it and the "[" only when a "[" follows.
		for (int x=1; x<inputListSplit.length; x++) {			
			if (inputListSplit[x].startsWith(",")) {
				int n = 1;
				int len = inputListSplit[x].length();
				while (n < len && Character.isWhitespace(inputListSplit[x].charAt(n)))
					n++;

				if (n < len && inputListSplit[x].charAt(n) == '[')
					inputListSplit[x] = inputListSplit[x].substring(n +1);
			}
		}
		return inputListSplit;
	 }
}
