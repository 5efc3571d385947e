/*
 * Table reference to a target; text that fails integer parsing, such as abc, is stored as 0.
 */
package com.raldavel.exam.protocol.type;

public class Target extends AbstractTableReference {

    public Target(Integer value)
    {
        m_value = value;
    }

    public Target(String value)
    {
        try
        {
            m_value = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            m_value = 0;
        }
    }

}
