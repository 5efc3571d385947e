/*
 * Orders the trials of a map into an array that leaves out the entry keyed "common.c3d", which is
 * put back into the map before returning. The first array element picks the ordering. A nonzero
 * exam order sorts all trials by that order, breaking ties by TRIAL BREAK_ID when both trials have
 * one. Otherwise the trials are sorted by the number that leads each name.
 */
package com.raldavel.exam.c3d;

import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.exam.Trial;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class c3dUtils 
{
	public static Trial[] sortIntoList(HashMap<String, Trial> hmC3D)
	{
		Trial common = null;
        if (hmC3D.containsKey("common.c3d"))
        	common = hmC3D.remove("common.c3d");

        Collection<Trial> lstValues = hmC3D.values();
        Trial[] c3ds = lstValues.toArray(new Trial[0]);

        // The map must hold at least one trial besides common.c3d, since element 0 is read
        // unconditionally.
        if (TrialHelper.getOrderInExam(c3ds[0]) != 0)
        {
	        Arrays.sort(c3ds, (o1, o2) ->
	        {
	        	int trialDiff = TrialHelper.getOrderInExam(o1) - TrialHelper.getOrderInExam(o2);
	        	if (trialDiff == 0 && o1.containsParameter("TRIAL", "BREAK_ID") && o2.containsParameter("TRIAL", "BREAK_ID"))
	        		return o1.getIntParam("TRIAL", "BREAK_ID") - o2.getIntParam("TRIAL", "BREAK_ID");

	        	return trialDiff;
	        });
        }
        else
        {
	        Arrays.sort(c3ds, (o1, o2) -> 
	        {
		    	String n1 = o1.getName();
		    	String n2 = o2.getName();
		    	
		        int len;
				// Leading digits are compared as numbers, so "10_x" sorts after "2_x"; a first
				// or second name starting with a non-digit is compared as a plain string.
				for (len = 0; len < n1.length() && Character.isDigit(n1.charAt(len)); len++);
		        if (len == 0)
		        	return o1.getName().compareTo(o2.getName());
		        
		        int len2;
				for (len2 = 0; len2 < n2.length() && Character.isDigit(n2.charAt(len2)); len2++);
		        if (len2 == 0)
		        	return o1.getName().compareTo(o2.getName());
		        
		        // Equal prefixes such as "3_a" and "3_b" compare as 0, and Arrays.sort on objects
		        // is stable, so those trials keep the map's iteration order.
		        return Integer.parseInt(n1.substring(0, len)) - Integer.parseInt(n2.substring(0, len2));
		    });
        }

        if (common != null)
        	hmC3D.put("common.c3d", common);		// Put the common trial back into the map.
        
		return c3ds;
	}
}
