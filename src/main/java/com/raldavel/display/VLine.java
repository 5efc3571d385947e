/*
 * Describes a line segment from the location to an end point, kept both as an absolute end and as
 * an offset from the start. When the stroke is an image, the segment is treated as a rectangle
 * centred on its midpoint. The rectangle's length is the segment length and its height is the
 * stroke width, and the rotation and location overrides report that angle and midpoint. Otherwise
 * the shape is a plain Line2D.
 */
package com.raldavel.display;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;

public class VLine extends VCode
{
	private Point2D.Float m_EndLoc = new Point2D.Float();
	/**
	 * Kept in step with m_EndLoc so that the end equals the start plus the offset. copy rebuilds
	 * the line from the offset.
	 */
	private Point2D.Float m_EndOffset = new Point2D.Float();

	protected VLine() {
	}
	
	public VLine( boolean bTargetOn, Point2D.Float start, int fillColor, int strokeColor, float strokeWidth, float opacity, VCodeLabel label, Point2D.Float endOffset ) {
		init(bTargetOn, start.x, start.y, fillColor, strokeColor, strokeWidth, opacity, label, endOffset.x, endOffset.y);
		}
	
	public VLine( Point2D.Float start, Point2D.Float end, Color c, float strokeWidth) {
		this(start, end, c.getRGB(), strokeWidth);
		m_EndLoc = end;
		m_EndOffset = new Point2D.Float(end.x - start.x, end.y - start.y);		
	}

	
	public VLine( Point2D.Float start, Point2D.Float end, int color, float strokeWidth) {
		// Both fill and stroke get the low 24 bits of the colour, and the top byte becomes the
		// opacity. Example: 0x80FF0000 gives colour 0xFF0000 and opacity 128/255, about 0.502.
		super( true, start, color & 0x00ffffff, color & 0x00ffffff, strokeWidth, ((color & 0xff000000) >>> 24) / 255f, null );
		m_EndLoc = end;
		m_EndOffset = new Point2D.Float(end.x - start.x, end.y - start.y);		
	}
	
	protected void init( boolean bTargetOn, float x, float y, int fillColor, int strokeColor, float strokeWidth, float opacity, VCodeLabel label, float endOffsetX, float endOffsetY ) {
		super.init(bTargetOn, x, y, fillColor, strokeColor, strokeWidth, opacity, label);
		
		m_EndOffset.x = endOffsetX;
		m_EndOffset.y = endOffsetY;
		
		// The absolute end is derived from the start plus the offset. Example: start (1,1) with
		// offset (2,0) gives end (3,1).
		m_EndLoc.x = x + endOffsetX;
		m_EndLoc.y = y + endOffsetY;
		
		// If drawing with an image we don't really want to draw a line, more a rectangle, so adjust fill to
		// stroke.
		if (isImageStroke())
			m_fillColor = m_strokeColor;				
	}
	
	@Override
	public Shape getStrokeShape(boolean bWithRotation) 
	{
		if (isImageStroke()) {
			// We're actually going to draw a rectangle.
			// Have to rotate the line and then draw a rectangle centered on the middle. 
			Point2D.Float center = new Point2D.Float(m_Loc.x + (m_EndOffset.x/2), m_Loc.y + (m_EndOffset.y/2));
			// The rectangle's length is the segment length. Example: start (0,0) and end (3,4)
			// give 5.
			float width = (float)m_EndLoc.distance(m_Loc);
			
			// Builds a rectangle filled with the stroke colour, with zero stroke width, turned by
			// the line's own angle.
			VRectangle bounds = new VRectangle(true, center, m_strokeColor, 0, 0, m_opacity, m_label, width, m_strokeWidth, (float)getRotation());
			return bounds.getFillShape(bWithRotation);
		}

		return new Line2D.Double( m_Loc, m_EndLoc );
	}
	
	@Override
	public double getRotation() {
		if (isImageStroke()) {
			// Measures the angle from the end point back to the start. Example: start (0,0), end
			// (1,0) gives atan2(0,-1) = π. A centred rectangle looks the same turned by π.
			return Math.atan2(m_Loc.y - m_EndLoc.y,  m_Loc.x - m_EndLoc.x);
		}
		return super.getRotation();
	}
	@Override
	public Point2D.Float getLocation() {
		// Adjust the center when we're using it for rotation of an image stroke.
		if (isImageStroke()) {
			// Returns the midpoint, so a rotation about this location pivots at the rectangle's
			// centre.
			return new Point2D.Float(m_Loc.x + (m_EndLoc.x - m_Loc.x)/2, m_Loc.y + (m_EndLoc.y - m_Loc.y)/2);
		}
		
		return super.getLocation();
	}
	
	@Override
	public boolean isRectangle() {
		return true;
	}
	
	@Override
	public Shape getFillShape(boolean bWithRotation) 
	{	
		// Fill and stroke share one shape, either the line or the image rectangle.
		return getStrokeShape(bWithRotation);
	}

	@Override
	public VCode copy() {
		return new VLine( m_bTargetOn, new Point2D.Float( m_Loc.x, m_Loc.y ), m_fillColor, m_strokeColor, m_strokeWidth, m_opacity, m_label, new Point2D.Float(m_EndOffset.x, m_EndOffset.y));
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof VLine))
			return false;
	
		// Compares the absolute end point on top of the base-class check.
		return super.equals(o) && m_EndLoc.equals(((VLine)o).m_EndLoc);
	}
	
	@Override
	void writeXML(Writer writer) throws IOException {
		writer.write("\t\t<line ");
		writeXMLParams(writer);
		// Writes the end as "x,y" in absolute coordinates.
		writeXMLParam(writer, "end_location", m_EndLoc.getX() + "," + m_EndLoc.getY());
		writer.write("/>\n");
	}
}
