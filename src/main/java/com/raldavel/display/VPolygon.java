/*
 * Describes a closed polygon whose vertices are offsets from its centre location. They are joined
 * into a path, closed, moved to the centre and, on request, rotated about it. Fill and stroke use
 * the same path. Painting does nothing while the target is off and otherwise draws the fill and
 * then the stroke.
 */
package com.raldavel.display;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;

public class VPolygon extends VCode
{
	private Point2D.Float[] m_PolygonPoints;
    
    VPolygon( boolean bTargetOn, Point2D.Float center, int fillColor, int strokeColor, float strokeWidth, float opacity, float rotation, Point2D.Float[] points ) {    	
    	super( bTargetOn, center, fillColor, strokeColor, strokeWidth, opacity, null);
    	m_rotation = rotation;
    	// Vertices are relative to the centre; getStrokeShape adds the location. Example: vertex
    	// (1,0) with centre (5,5) lands at (6,5).
    	m_PolygonPoints = points; 
    }

    @Override
	public VCode copy() {
		Point2D.Float[] vertexCopy = new Point2D.Float[m_PolygonPoints.length];
		for(int i = 0 ; i < vertexCopy.length; i++) 
			vertexCopy[i] = new Point2D.Float( m_PolygonPoints[i].x, m_PolygonPoints[i].y );
		
		return new VPolygon( m_bTargetOn, new Point2D.Float( m_Loc.x, m_Loc.y ), m_fillColor, 
				m_strokeColor, m_strokeWidth, m_opacity, m_rotation, vertexCopy);
    }
    
	@Override
	public Shape getStrokeShape(boolean bWithRotation) {	
		// With fewer than three vertices both stroke and fill shapes are null.
		if( m_PolygonPoints.length < 3 )
			return null;

		Path2D path = new Path2D.Float();
		path.moveTo( m_PolygonPoints[0].x, m_PolygonPoints[0].y );
		for (int n = 1; n < m_PolygonPoints.length; ++n) {
			path.lineTo(m_PolygonPoints[n].x, m_PolygonPoints[n].y);
		}

		path.closePath();

		AffineTransform at = new AffineTransform();
		at.translate(m_Loc.x, m_Loc.y);

		path.transform(at);

		// Rotates after translating, with the location as pivot, so the polygon turns about its
		// centre.
		if (bWithRotation)
			rotate(path, m_Loc);

		return path;
		
	}
	
	@Override
	public Shape getFillShape(boolean bWithRotation)
	{
		return getStrokeShape(bWithRotation);
    }
	
	@Override
	void writeXML(Writer writer) throws IOException {
		writer.write("\t\t<polygon ");
		writeXMLParams(writer);
		StringBuilder sb = new StringBuilder();
		for(Point2D.Float pt: m_PolygonPoints) {
			sb.append(String.format("(%.4f, %.4f)", pt.x, pt.y));
		}
		writeXMLParam(writer, "vertexes", sb.toString());	
		writer.write("/>\n");
	}

	@Override
	public void paint(Graphics2D g, PaintHelper paintHelper) {
		if( !m_bTargetOn )
			return;

		// The fill is drawn before the stroke, so the outline is painted over the interior.
		paintFill(g, paintHelper);
		paintStroke(g, paintHelper);
	}
}
