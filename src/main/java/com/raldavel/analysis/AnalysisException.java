/*
 * An unchecked Error whose message is looked up in Strings by ID. The constructors without
 * parameters fall back to the ID itself when no string exists, while the parameterized ones always
 * go through the lookup.
 */
package com.raldavel.analysis;

import com.raldavel.resources.Strings;

public class AnalysisException extends Error {

	public AnalysisException(String strID) {
		super(Strings.hasString(strID) ? Strings.getString(strID) : strID);
	}

	public AnalysisException(String strID, Object[] parmas) {
		super(Strings.getString(strID, parmas));
	}

	public AnalysisException(String strID, Throwable th) {
		super(Strings.hasString(strID) ? Strings.getString(strID) : strID, th);
	}

	public AnalysisException(String strID, Object[] parmas, Throwable th) {
		super(Strings.getString(strID, parmas), th);
	}

}
