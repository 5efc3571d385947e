/*
 * Looks up display text for note IDs in a resource bundle loaded once when the class initializes,
 * returning the ID itself when the bundle has no matching entry.
 */
package com.raldavel.nms.model;

import java.util.ResourceBundle;

/**
 * Model for notes.
 */
class Notes
{
    private static ResourceBundle m_res;

    static
    {
        try
        {
            m_res = ResourceBundle.getBundle("com.raldavel.nms.model.notes");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static String getReportString(String id)
    {
        // The key is the ID plus a ".report" suffix, so note "notes.protocol" reads the key
        // "notes.protocol.report".
        if (!m_res.containsKey(id + ".report"))
            return id;
        return m_res.getString(id + ".report");
    }

    public static String getCSVString(String id)
    {
        if (!m_res.containsKey(id + ".csv"))
            return id;
        return m_res.getString(id + ".csv");
    }
}
