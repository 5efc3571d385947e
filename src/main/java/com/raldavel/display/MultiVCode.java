package com.raldavel.display;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;

/**
 * Takes a VCode and allows it to repeat each frame in a different location.
 */
public class MultiVCode extends VCode
{
	protected VCode m_Base;	//VCode to paint
	protected int m_nRepeatCount = 0;	//Number of times to loop
	
	/**
	 * One location per repeat. m_nRepeatCount always equals its length.
	 */
	private Point2D.Float[] m_locations;

	/**
	 * Style fields are copied from baseCode once, so later changes to the base are not reflected
	 * here.
	 */
	protected MultiVCode(VCode baseCode, Point2D.Float[] locs)
	{
		m_Base = baseCode;
		m_locations = locs;
		m_bTargetOn = baseCode.m_bTargetOn;
		m_nRepeatCount = locs.length;
		m_fillColor = baseCode.m_fillColor;
		m_strokeColor = baseCode.m_strokeColor;
		m_strokeWidth = baseCode.m_strokeWidth;
		m_opacity = baseCode.m_opacity;
		m_rotation = baseCode.m_rotation;
	}
	
	protected MultiVCode()
	{
		//Produces an empty object with no locations
		m_locations = new Point2D.Float[0];
		for(int n = 0; n < m_locations.length; n++)
			m_locations[n] = new Point2D.Float();
	}

	@Override
	public VCode copy()
	{
		Point2D.Float[] copyLocs = new Point2D.Float[m_locations.length];
		for(int n = 0; n < copyLocs.length; n++)
		{
			copyLocs[n] = new Point2D.Float(m_locations[n].x, m_locations[n].y);
		}
		// Both the locations and the base are copied, so the copy shares no points with this code.
		return new MultiVCode(m_Base.copy(), copyLocs);
	}
	
	/**
	 * paint sets this index before each super.paint, so the shape getters move the base to that
	 * location. Shapes requested outside paint use the last painted index, which needs at least
	 * one location.
	 */
	private int m_J2DIndex = 0;
	@Override
	public void paint(Graphics2D g, PaintHelper paintHelper)
	{
		for(int n = 0; n < m_nRepeatCount; n++)
		{
			m_J2DIndex = n;
			super.paint(g, paintHelper);
		}
	}
	
	@Override
	public Shape getStrokeShape(boolean bWithRotation)
	{
		updateLocation(m_J2DIndex);
		return m_Base.getStrokeShape(bWithRotation);
	}

	@Override
	public Shape getFillShape(boolean bWithRotation)
	{
		updateLocation(m_J2DIndex);
		return m_Base.getFillShape(bWithRotation);
	}
	
	@Override
	void writeXML(Writer writer) throws IOException
	{
		writer.write("\t\t<multicode ");
		StringBuilder sb = new StringBuilder();

		for(Point2D.Float pt : m_locations)
			sb.append(String.format("(%.4f, %.4f)", pt.x, pt.y));
		writeXMLParam(writer, "locations", sb.toString());
		writer.write(">\n");

		writer.write("\t");
		m_Base.writeXML(writer);

		writer.write("</multicode>\n");
	}
	
	/**
	 * Updates the location of m_Base to the correct location for the given index
	 * Updates themself to the same position (for hit testing)
	 */
	protected void updateLocation(int idx)
	{
		// Both the base and this code are moved, so hit testing matches the last drawn copy.
		m_Base.m_Loc.x = m_locations[idx].x;
		m_Base.m_Loc.y = m_locations[idx].y;
		m_Loc.x = m_locations[idx].x;
		m_Loc.y = m_locations[idx].y;
	}
	
	@Override
	public boolean isRectangle()
	{
		return m_Base.isRectangle();
	}
}
