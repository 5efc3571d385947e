/*
 * Three scoring modes, each adding its own tag in front of a title, e.g. ZSCORE turns "Age" into
 * "Z-Age".
 */
package com.raldavel.normals;

public enum NormalMode
{
    TASK("*-"),
    ZSCORE("Z-"),
    PERCENTILE("P-");

    String m_strPrepend;
    NormalMode(final String prepend)
    {
        m_strPrepend=prepend;
    }

    public String createTitle(final String title)
    {
        return m_strPrepend+title;
    }


}
