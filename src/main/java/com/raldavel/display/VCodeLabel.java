/*
 * Holds a text label with a colour int, an opacity and a height in metres, and draws it with
 * PaintHelper at a given point. It can be built from plain values or decoded from a VCode buffer:
 * text first, then colour, then height.
 */
package com.raldavel.display;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class VCodeLabel {

	private String m_strLabel;
	private int m_nColor;
	private float m_fOpacity;
	private float m_fHeightM;
	
	public VCodeLabel(String text, int nColor, float heightM, float fOpacity) {
		m_strLabel = text;
		m_nColor = nColor;
		m_fHeightM = heightM;
		m_fOpacity = fOpacity;
	}
	public VCodeLabel(VCodeByteBuffer rawData, float fOpacity) {
		int i = 0;
		StringBuilder sb = new StringBuilder();
		byte[] data = new byte[4];
		// Reads the text in 4-byte groups, at most 256 groups (1024 bytes). It stops after the
		// first group that contains a zero byte.
		while (i++ < 256) {
			for (int n = 0; n < 4; n++)
				data[n] = rawData.get();
			// Uses the platform default charset. Zero bytes enter the string as NUL characters,
			// and trim later removes them from the ends.
			sb.append(new String(data));

			// If any of the letters are 0 then we're out.
			if (data[0] == 0 || data[1] == 0 || data[2] == 0 || data[3] == 0)
				break;
		}	
		m_strLabel = sb.toString();
		m_strLabel = m_strLabel.trim();
		m_nColor = rawData.getInt();
		m_fOpacity = fOpacity;
		// Height is sent in millionths, so 1500000 becomes 1.5.
		m_fHeightM = rawData.getInt() / 1e6f;
	}
	
	public void paint(Graphics2D g, PaintHelper helper, Point2D loc) {
		g.setColor(PaintHelper.buildColor(m_nColor, m_fOpacity));
		helper.drawText(g, new PaintHelper.DrawText(m_strLabel, loc, m_fHeightM));
	}
		
	public String getLabel() {
		return m_strLabel;
	}
	@Override 
	public boolean equals(Object o) {
		if (o == null || !(o instanceof VCodeLabel))
			return false;
		
		VCodeLabel other = (VCodeLabel)o;
		// Two labels are equal only when text, colour, opacity and height all match exactly.
		return m_strLabel.equals(other.m_strLabel) && m_nColor == other.m_nColor && m_fOpacity == other.m_fOpacity && m_fHeightM == other.m_fHeightM;		
	}
	
	@Override
	public String toString() {
		return String.format("Label=%s", m_strLabel);
	}
}
