/*
 * Describes an open polyline through absolute points, anchored at the first point and drawn with
 * bevel joins. The stroke and fill shapes are the same unclosed path, and the rotation flag is not
 * used. XML output lists every vertex.
 */
package com.raldavel.display;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;

/**
 * Draws a Path 
 */
public class VPath extends VCode
{
	private Point2D.Float[] m_PathPoints;
	
	public VPath( boolean bTargetOn, int strokeColor, float strokeWidth, float opacity, Point2D.Float[] points ) {
		// Paths use a fixed fill color.
		super( bTargetOn, points[0], 0x01000000, strokeColor, strokeWidth, opacity, null);
		// Keeps the caller's array itself; copy builds new point objects.
		m_PathPoints = points;
	}
	
	@Override
	public VCode copy() {
		Point2D.Float[] newPath = new Point2D.Float[m_PathPoints.length];
		for(int i = 0 ; i < newPath.length; i++) 
			newPath[i] = new Point2D.Float( m_PathPoints[i].x, m_PathPoints[i].y );

		return new VPath( m_bTargetOn, m_strokeColor, m_strokeWidth, m_opacity, newPath);	
	}
	
	@Override
	public Shape getStrokeShape(boolean bWithRotation) 
	{		
		Path2D path = new Path2D.Float();
		// A single point gives only a moveTo, so the path has no segments.
		path.moveTo(m_PathPoints[0].x, m_PathPoints[0].y);
		for(int n = 1 ; n < m_PathPoints.length; n++) 
			path.lineTo(m_PathPoints[n].x, m_PathPoints[n].y);
		
		return path;
	}

	@Override
	protected int getStrokeJoinType() {
		return BasicStroke.JOIN_BEVEL;  
	}

	@Override
	public Shape getFillShape(boolean bWithRotation) 
	{
		return getStrokeShape(bWithRotation);
	}

	@Override
	void writeXML(Writer writer) throws IOException {
		writer.write("\t\t<path ");
		writeXMLParams(writer);
		StringBuilder sb = new StringBuilder();
		for(Point2D.Float pt: m_PathPoints) {
			// Each vertex is written as "(x, y)" with four decimals and no separator between
			// pairs, for example "(1.0000, 2.0000)(3.5000, 0.0000)".
			sb.append(String.format("(%.4f, %.4f)", pt.x, pt.y));
		}
		writeXMLParam(writer, "vertexes", sb.toString());	
		writer.write("/>\n");
	}	
	
}
