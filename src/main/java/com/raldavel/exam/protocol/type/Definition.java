/*
 * One column description made of a name, a data-type tag and an optional description. Its text
 * form is what Definitions joins into its list string and later parses back.
 */
package com.raldavel.exam.protocol.type;

public class Definition {
    private String m_name;
    private String m_dataType;
    private String m_description;

    /**
     * The two-argument form sets the description to an empty string rather than null.
     */
    public Definition(String name, String dataType)
    {
        this(name, dataType, "");
    }

    public Definition(String name, String dataType, String description)
    {
        m_name = name;
        m_dataType = dataType;
        m_description = description;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * Stores the enum's tag, so both setters keep the data type as text.
     */
    public void setDataType(TypeUtils.TYPE type)
    {
        m_dataType = type.getTag();
    }

    public void setDataType(String dataType)
    {
        m_dataType = dataType;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDataType()
    {
        return m_dataType;
    }

    public String getDescription()
    {
        return m_description;
    }

    @Override
    public String toString()
    {
        // An empty name or type gives empty text instead of a name and type pair.
        if (m_name.isEmpty() || m_dataType.isEmpty())
        {
            return "";
        }
        String dataTypeOut = m_dataType;
        // Any casing of integer, with or without surrounding spaces, is written as int, and the
        // description is never written. For example, name speed with type Integer gives ['speed',
        // 'int'].
        if (dataTypeOut.trim().equalsIgnoreCase("integer"))
        {
            dataTypeOut = "int";
        }
        StringBuilder sb = new StringBuilder("");
        sb.append("['");	//		name : type
        sb.append(m_name);
        sb.append("', ");
        sb.append("'");
        sb.append(dataTypeOut);
        sb.append("']");
        return sb.toString();
    }
}
