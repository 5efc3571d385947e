/*
 * Represents a labelled time marker in an exam, with an optional description, a display flag and a
 * drawing colour that defaults to orange.
 */
package com.raldavel.exam;

import java.awt.Color;

public class ExamEvent {
	
	private String m_strLabel;
	private String m_strDescription;
	private float m_fTime;
	private boolean m_bDisplay = true;
	private Color m_drawingColor = Color.ORANGE;
	
	/**
	 * The description stays null unless it is set through the other constructor or setDescription.
	 */
	public ExamEvent(String strLabel, float fTime, boolean bDisplay){
		m_strLabel = strLabel;
		m_bDisplay = bDisplay;
		setTime(fTime);
	}
	
	public ExamEvent(String strLabel, String strDescription, float fTime){
		this(strLabel, fTime, true);
		m_strDescription = strDescription;
	}

	public String getLabel(){
		return m_strLabel;
	}
	
	public String getDescription(){
		return m_strDescription;
	}
	
	public void setDrawingColor(Color c){
		m_drawingColor = c;
	}
	
	public Color getDrawingColor(){
		return m_drawingColor;
	}
	
	public boolean hasLabel(String lab){
		return m_strLabel.equals(lab);
	}
	
	public void setDescription(String newDesc){
		m_strDescription = newDesc;
	}

	public double getTime(){
		return m_fTime;
	}
	
	public void setTime(double time){
		// Time is stored as a float, so precision is lost: setTime(0.1) makes getTime return about
		// 0.10000000149.
		m_fTime = (float)time;
	}
	
	public boolean getDisplay(){
		return m_bDisplay;
	}
	
	@Override
	public boolean equals( Object o ){
		if( ! (o instanceof ExamEvent)){return false;}
		ExamEvent e = (ExamEvent)o;
		// Equality uses the label, time and display flag only; description and colour are ignored.
		return m_strLabel.equals( e.m_strLabel) && m_fTime == e.m_fTime && m_bDisplay == e.m_bDisplay;
	}
	
	@Override
	public String toString(){
		return m_strLabel + " - " + m_fTime;
	}

}
