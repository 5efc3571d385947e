/*
 * Builds unchecked Errors whose message is looked up in ResourceStrings by strID.
 */
package com.raldavel.util.math;

import com.raldavel.util.resources.ResourceStrings;

/**
 * MathError indicates that a Math exception has occured.
 *
 *
 */
public class MathError extends Error
{

	/**
	 * If strID has no resource string, the ID itself becomes the message.
	 */
	public MathError(String strID)
	{
		super(ResourceStrings.hasString(strID) ? ResourceStrings.getString(strID) : strID);
	}

	/**
	 * Formats the looked-up string with the parameters, without the hasString fallback used by the
	 * one-argument forms.
	 */
	public MathError(String strID, Object[] parmas)
	{
		super(ResourceStrings.getString(strID, parmas));
	}

	public MathError(String strID, Throwable th)
	{
		super(ResourceStrings.hasString(strID) ? ResourceStrings.getString(strID) : strID, th);
	}

	public MathError(String strID, Object[] parmas, Throwable th)
	{
		super(ResourceStrings.getString(strID, parmas), th);
	}

}
