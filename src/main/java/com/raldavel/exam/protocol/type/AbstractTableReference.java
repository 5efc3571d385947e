/*
 * Integer wrapper shared by table-reference types. It is ordered by its value and can be compared
 * with another reference or with a plain Integer.
 */
package com.raldavel.exam.protocol.type;

public abstract class AbstractTableReference implements Comparable {

    protected Integer m_value;

    public Integer getValue() {
        return m_value;
    }

    public void setValue(Integer value) {
        m_value = value;
    }

    @Override
    public int compareTo(Object o) {
        // Two nulls count as equal, but if only one side is null the result is -1 whichever side
        // it is.
        if (o == null && m_value == null) {
            return 0;
        }
        if (o != null && m_value != null) {
            return m_value.compareTo(o instanceof AbstractTableReference
                    ? ((AbstractTableReference) o).getValue() : (Integer) o);
        }
        return -1;
    }

    @Override
    public String toString() {
        return m_value.toString();
    }

    public boolean isZero() {
        // Needs a non-null value, as toString does; the check is done as a double comparison.
        Number iZero = 0;
        return m_value.doubleValue() == iZero.doubleValue();
    }
}
