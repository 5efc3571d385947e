/*
 * Table reference to a load entry. Text that is not a whole number becomes 0, and the no-argument
 * form leaves the value null.
 */
package com.raldavel.exam.protocol.type;

public class Load extends AbstractTableReference {

    public Load()
    {
        m_value = null;
    }

    public Load(Integer value)
    {
        m_value = value;
    }

    public Load(String value)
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
