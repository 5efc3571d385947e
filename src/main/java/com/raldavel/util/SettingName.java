/*
 * Each constant lists one setting with three parts: its visibility, which picks the Settings store
 * that holds it; its default, kept as a string; and a type class that Settings checks before any
 * typed get or set. The overloaded constructors turn a typed default into that string and record
 * the matching type. Two defaults are paths taken from OSUtils when the enum initialises.
 */
package com.raldavel.util;

import com.raldavel.util.Settings.Visibility;

public enum SettingName
{
    /**
     * This is computed once, when the enum initialises, so a later OSUtils change does not move
     * it.
     */
    Verification_Database_Location(Visibility.UNTIL_RESTART, OSUtils.getVerificationDatabaseFile().getAbsolutePath()),
	/**
	 * The default is stored as "NaN", and Double.parseDouble turns that back into NaN, so
	 * getDouble returns NaN until a value is set.
	 */
	Down_sample_override_rate(Visibility.UNTIL_RESTART, Double.NaN),
	Database_Location(Visibility.CURRENT_USER_PERMANENT, ""),
	Previous_Database_Locations(Visibility.CURRENT_USER_PERMANENT, ""),
	Default_Output_Folder(Visibility.CURRENT_USER_PERMANENT, OSUtils.getDesktopFolder().getAbsolutePath()),
							
	/**
	 * The one-argument form has type Enum and default "". getEnum finds no constant matching an
	 * empty value and returns the caller's default.
	 */
	Movie_Selection(Visibility.CURRENT_USER_PERMANENT),
	Movie_Include(Visibility.CURRENT_USER_PERMANENT),
	Movie_Quality(Visibility.CURRENT_USER_PERMANENT),
	Movie_Format(Visibility.CURRENT_USER_PERMANENT),
        Movie_Clip_to_Workspace(Visibility.CURRENT_USER_PERMANENT, false),
        Movie_Instructional(Visibility.CURRENT_USER_PERMANENT, false),
	Language_Testing(Visibility.CURRENT_USER_PERMANENT),
	
	Snapshot_Format(Visibility.CURRENT_USER_PERMANENT),
	Snapshot_Quality(Visibility.CURRENT_USER_PERMANENT),
	
	View_Reports_Exams_Tree(Visibility.CURRENT_USER_PERMANENT),
	Filtering_Default(Visibility.CURRENT_USER_PERMANENT, true),	
	AnalysisImageOutputEPS(Visibility.SYSTEM_PERMANENT, false),
	AnalysisImageOutputSVG(Visibility.SYSTEM_PERMANENT, false),
    AnalysisImageOutputJPG(Visibility.SYSTEM_PERMANENT, false),
    AnalysisImageOutputPNG(Visibility.SYSTEM_PERMANENT, true),
	BKINDateFormat(Visibility.CURRENT_USER_PERMANENT, BKINDate.FORMAT.DEFAULT),
	ReportHeaderString(Visibility.CURRENT_USER_PERMANENT, ""),
	Report_Paper(Visibility.CURRENT_USER_PERMANENT),
    Report_Anonymize(Visibility.CURRENT_USER_PERMANENT),
    Analysis_Prefered_Normal_database(Visibility.CURRENT_USER_PERMANENT),
    AdvancedMode(Visibility.CURRENT_USER_PERMANENT, ""),
    VerificationMode(Visibility.UNTIL_RESTART, false),
    AllowNormalsForCustomStandard(Visibility.CURRENT_USER_PERMANENT, ""),
    /** Network addresses of the robot's real-time target machine and of this computer. */
    RT_Target_Address(Visibility.SYSTEM_PERMANENT, "192.168.0.2"),
    RT_Host_Address(Visibility.SYSTEM_PERMANENT, "192.168.0.1");
	
	/**
	 * These fields are package-private, and Settings reads them directly.
	 */
	final Visibility m_visibility;
	final String m_strDefaultValue;
	final Class m_type;

	private SettingName(Visibility visibility, String strDefault, Class type)
	{
		this.m_visibility = visibility;
		this.m_strDefaultValue = strDefault;
		this.m_type = type;
	}

	private SettingName(Visibility visibility, Enum defaultVal, Class type)
	{
		// toString is used rather than name() because getEnum compares stored values with each
		// constant's toString, ignoring case.
		this(visibility, defaultVal.toString(), type);
	}
	
	private SettingName(Visibility visibility, String strDefault)
	{
		this(visibility, strDefault, String.class);
	}

	private SettingName(Visibility visibility, boolean bDefault)
	{
		this(visibility, Boolean.toString(bDefault), boolean.class);
	}

	private SettingName(Visibility visibility, long nDefault)
	{
		this(visibility, Long.toString(nDefault), long.class);
	}

	private SettingName(Visibility visibility, double fDefault)
    {
        this(visibility, Double.toString(fDefault), double.class);
    }

	private SettingName(Visibility visibility)
	{
		this(visibility, "", Enum.class);
	}

	private SettingName(Visibility visibility, Enum defaultVal)
	{
		this(visibility, defaultVal, Enum.class);
	}

	public Class getType()
	{
		return this.m_type;
	}
}
