/*
 * Buffers one channel's float samples with its name, description, unit, offset and scale, storing
 * samples only while recording is on but always keeping the latest value. toKinematics hands the
 * stored samples to a Kinematics object and starts an empty FloatArray for the next trial.
 */
package com.raldavel.gui.capture;

import com.raldavel.exam.Kinematics;
import com.raldavel.util.math.FloatArray;

public class ChannelBuffer
{
	private String 		m_strName;
	private String 		m_strDescription;
	private String 		m_strUnit;
	private double		m_offset;
	private double		m_scale;
	private boolean		m_bSave = true;

	boolean				m_bRecording = false;
	/**
	 * NaN until the first add, whatever the recording state.
	 */
	private double		m_fLastValue = Double.NaN;

	private FloatArray 	m_Values;

	public ChannelBuffer(String strName, String strDescription, String strUnit)
	{
		this(strName, strDescription, strUnit, 0, 1);
	}

	/**
	 * The offset and scale are never applied to stored samples; toKinematics passes them to the
	 * Kinematics object.
	 */
	public ChannelBuffer(String strName, String strDescription, String strUnit, float offset, float scale)
	{
		this.m_strName = strName;
		this.m_strDescription = strDescription;
		this.m_strUnit = strUnit;
		this.m_Values = new FloatArray();
		m_offset = offset;
		m_scale = scale;
	}

	public void setSave(boolean bSave)
	{
		m_bSave = bSave;
	}

	public boolean shouldSave()
	{
		return m_bSave;
	}

	public void add(float value)
	{
		m_fLastValue = value;
		if(m_bRecording)
			 m_Values.add(value);
	}

	public void setRecording(boolean bRecord)
	{
		m_bRecording = bRecord;
	}

	public double getLastValue()
	{
		return m_fLastValue;
	}

	public int size()
	{
		return m_Values.size();
	}

	public Kinematics toKinematics()
	{
		Kinematics ret = new Kinematics(m_strName, m_Values.toArray(), m_strDescription, m_strUnit, false);
		ret.setOffsetScale((float)m_offset, (float)m_scale);
		m_Values = new FloatArray();

		return ret;
	}

	@Override
	public String toString()
	{
		return m_strName;
	}

}
