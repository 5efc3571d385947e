/*
 * Lists a group's parameters in the order its "COLUMN ORDER" entry names them, then removes that
 * entry from the group, so a second call on the same group returns the array order instead.
 */
package com.raldavel.exam.protocol;

import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParameterUtils {
	
	public static List<Parameter> getParametersInOrder(final ParameterGroup parameterGroup){
		
		Parameter[] params = parameterGroup.getParameters(false);
		
		if (parameterGroup.contains("COLUMN ORDER")) {
			
			
			String[] names = parameterGroup.get("COLUMN ORDER").getStringData();
			
			final ArrayList<Parameter> alParams = new ArrayList<Parameter>();
			for (String name: names) {
				// Blank names in the order entry are skipped.
				if (!name.isEmpty()) {
					alParams.add(parameterGroup.get(name));
				}
			}
			
			//exclude the COLUMN ORDER 
			parameterGroup.remove("COLUMN ORDER");
			return alParams;
			
		
		} else {
			return Arrays.asList(params);
		}
	}
}
