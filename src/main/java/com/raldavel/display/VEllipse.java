/*
 * Describes an ellipse centred on its location, with the major radius along x and the minor radius
 * along y before rotation. The stroke outline is a 50-segment polygon; the fill is an Ellipse2D.
 * Both are built around the origin, moved to the location and, on request, rotated about the
 * centre. A static cache also holds sampled unit directions for each pair of radii.
 */
package com.raldavel.display;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;

public class VEllipse extends VCode
{
	private float m_majorRadius;
	private float m_minorRadius;
	
	protected VEllipse() {		
	}
	public VEllipse( boolean bTargetOn, Point2D.Float loc, int fillColor, int strokeColor, float 
			strokeWidth, float opacity, VCodeLabel label, float major, float minor, float rotation ) 
	{
		init(bTargetOn, loc.x, loc.y, fillColor, strokeColor, strokeWidth, opacity, label, major, minor, rotation);		
	}

	public VEllipse( boolean bTargetOn, Point2D.Float loc, Color fillColor, Color strokeColor, float 
			strokeWidth, float opacity, VCodeLabel label, float major, float minor, float rotation ) 
	{
		this(bTargetOn, loc, fillColor.getRGB(), strokeColor.getRGB(), strokeWidth, opacity, label, major, minor, rotation);
	}
	
	protected void init( boolean bTargetOn, float x, float y, int fillColor, int strokeColor, float 
			strokeWidth, float opacity, VCodeLabel label, float major, float minor, float rotation ) {
		super.init( bTargetOn, x, y, fillColor, strokeColor, strokeWidth, opacity, label );
		m_majorRadius = major;
		m_minorRadius = minor;
		// Stores the angle in the inherited rotation field, which both getFillShape and rotate
		// read.
		m_rotation = rotation;
	}
	
	@Override
	public Shape getStrokeShape(boolean bWithRotation) 
	{
		int slices = 50;
		// The stroke path sits half a stroke width inside the nominal radius. Example: major 2
		// with stroke 0.2 gives 1.9.
		double innerMajorRadius = (m_majorRadius - m_strokeWidth/2);
		double innerMinorRadius = (m_minorRadius - m_strokeWidth/2);
		Path2D.Double path = new Path2D.Double();
		// With 50 slices each step is 2π/50, about 0.126 rad (7.2°).
		double sliceAngle = ( Math.PI*2 ) / slices;
		
		for( int slice = 0; slice < slices; slice++ )
		{
			double s = Math.cos( sliceAngle * slice );
			double t = Math.sin( sliceAngle * slice );
			
			if( slice == 0 )
				path.moveTo( innerMajorRadius*s, innerMinorRadius*t );
			else
				path.lineTo( innerMajorRadius*s, innerMinorRadius*t );
		}
				
		path.closePath();
	
		AffineTransform at = new AffineTransform();
		// The path is built at the origin and only then moved, so rotate(path, m_Loc) turns it
		// about the ellipse's centre.
		at.translate( m_Loc.x, m_Loc.y );
		
		path.transform( at );
		
		if (bWithRotation)
			rotate(path, m_Loc);
		
		return path;
	}

	@Override
	public Shape getFillShape(boolean bWithRotation) 
	{
		// The fill is inset by the full stroke width on every side. Example: major 2, stroke 0.2
		// gives x from -1.8 with width 3.6.
		Ellipse2D.Double s = new Ellipse2D.Double( 
				-m_majorRadius+m_strokeWidth, 
				-m_minorRadius+m_strokeWidth, 
				m_majorRadius*2 - m_strokeWidth*2, 
				m_minorRadius*2 - m_strokeWidth*2 );
		
		AffineTransform at = new AffineTransform();
		at.translate( m_Loc.x, m_Loc.y );				
		// Because the rotation is added after the translate, each point is rotated in local
		// coordinates and then moved. The ellipse therefore spins about its own centre.
		if (bWithRotation)
			at.rotate(m_rotation);

		return at.createTransformedShape( s );
	}

	@Override
	public VCode copy() {
		// The copy gets a new location point but shares the same label object.
		return new VEllipse( m_bTargetOn, new Point2D.Float( m_Loc.x, m_Loc.y ), m_fillColor, 
				m_strokeColor, m_strokeWidth, m_opacity, m_label, m_majorRadius, 
				m_minorRadius, m_rotation);
	}	
	
	
	/**
	 * Shared by all instances, keyed first by major and then by minor radius. Each entry is filled
	 * once and then reused.
	 */
	private static HashMap<Float, HashMap<Float, float[]>> m_hmBounds = new HashMap<Float, HashMap<Float, float[]>>();
	
	private float[] getVertexes() {
		if (!m_hmBounds.containsKey(m_majorRadius) || !m_hmBounds.get(m_majorRadius).containsKey(m_minorRadius)) {
			// Room for 1000 samples of three floats each. Only the first two slots of each sample
			// (cos, sin) are written; the third stays 0.
			float[] points = new float[3000];
			double totalAngle = 0;
			int count = 0;
			while (totalAngle < Math.PI * 2) {
				points[count] = (float) Math.cos(totalAngle);
				points[count + 1] = (float) Math.sin(totalAngle);

				double x = points[count] * m_majorRadius;
				double y = points[count + 1] * m_minorRadius;

				double lineLen = (float) Math.sqrt(x * x + y * y);
				// The angle step is about 0.0035 divided by the scaled radius at that direction.
				// Larger ellipses therefore get smaller steps and more samples.
				double angle = (float) Math.atan2(.0035, lineLen);

				totalAngle += angle;
				count += 3;
			}

			// Trims the array to the slots actually used, three per sample.
			float[] points3 = Arrays.copyOf(points, count);
			if (!m_hmBounds.containsKey(m_majorRadius))
				m_hmBounds.put(m_majorRadius, new HashMap<Float, float[]>());
			m_hmBounds.get(m_majorRadius).put(m_minorRadius, points3);
		}		
		return m_hmBounds.get(m_majorRadius).get(m_minorRadius);		
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof VEllipse))
			return false;
	
		// Adds an exact comparison of both radii to the base-class check.
		return super.equals(o) && m_majorRadius == ((VEllipse)o).m_majorRadius && m_minorRadius == ((VEllipse)o).m_minorRadius;
	}
	
	@Override
	void writeXML(Writer writer) throws IOException {
		writer.write("\t\t<ellipse ");
		writeXMLParams(writer);
		writeXMLParam(writer, "major", m_majorRadius);
		writeXMLParam(writer, "minor", m_minorRadius);
		writer.write("/>\n");
	}
}
