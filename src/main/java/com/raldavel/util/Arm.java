/*
 * Left, right or no arm; each value's lowercase name serves as its text, its parameter name and
 * its translation key.
 */
package com.raldavel.util;

import com.raldavel.util.resources.ResourceStrings;

public enum Arm
{
	RIGHT( "right" ),
	LEFT( "left" ),
	NONE( "" );

	private String m_strName;
	
	Arm( String name )
	{
		m_strName = name;
	}
	
	public String toString()
	{
		return m_strName;
	}
	
	public String getParamName()
	{
		return m_strName;
	}

	
	public String getTranslatedName()
	{
		return ResourceStrings.getString( m_strName );
	}
	
	public static Arm opposite( Arm arm )
	{
		return arm.equals( RIGHT ) ? Arm.LEFT : Arm.RIGHT;
	}
	
	public static Arm stringToArm( String strArm )
	{
		strArm = strArm.toLowerCase();
		// After lowercasing, text that starts with "l" or equals "-10" is LEFT; anything else,
		// even "", is RIGHT.
		return ( LEFT.m_strName.equals( strArm ) || strArm.startsWith( "l" ) || strArm.equals( "-10" ) ) ? LEFT : RIGHT;
	}
}
