/*
 * Report error built from a resource key. It extends Error, so catch(Exception) lets it through
 * while catch(Throwable) stops it. The plain and cause-only forms fall back to strID itself when
 * no string exists for the key. The forms with params always format the key's string.
 */
package com.raldavel.reporting;

import com.raldavel.resources.Strings;

public class ReportException extends Error
{
    public ReportException(String strID)
    {super(Strings.hasString(strID) ? Strings.getString(strID) : strID);}
    public ReportException(String strID, Object[] parmas)
    {super(Strings.getString(strID, parmas));}
    public ReportException(String strID, Throwable th)
    {super(Strings.hasString(strID) ? Strings.getString(strID) : strID,th);}
    public ReportException(String strID, Object[] parmas, Throwable th)
    {super(Strings.getString(strID, parmas),th);}
}
