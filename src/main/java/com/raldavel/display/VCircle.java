/*
 * Models a circle target centred on its location and hands VCode's painting an outline path and an
 * inner fill ellipse, along with copying, equality and an XML circle element. init runs the shared
 * VCode setup first and then applies the radius and the same-colour stroke rule, so the colours it
 * compares are already masked.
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

public class VCircle extends VCode
{
	protected float m_radius;

	protected VCircle()
	{}
	
	protected void init( boolean bTargetOn, float x, float y, int fillColor, int strokeColor, float strokeWidth, float opacity, VCodeLabel label, float radius )
	{
		super.init( bTargetOn, x, y, fillColor, strokeColor, strokeWidth, opacity, label );
		
		m_radius = radius;
		// Both colours are already masked by super.init here; a BLANK_COLOR stroke with zero width
		// makes paintStroke return early, and getFillShape no longer shrinks the fill.
		if ( m_strokeColor == m_fillColor )
		{
			// prevent increasing size, because stroke width will be drawn from the center, not outward/inward
			m_strokeColor = VCode.BLANK_COLOR;
			m_strokeWidth = 0.0f;
		}
	}
	
	public VCircle( boolean bTargetOn, Point2D.Float loc, int fillColor, int strokeColor, float strokeWidth, float opacity, VCodeLabel label, float radius )
	{
		init( bTargetOn, loc.x, loc.y, fillColor, strokeColor, strokeWidth, opacity, label, radius );
	}

	public VCircle( boolean bTargetOn, Point2D.Float loc, Color fillColor, Color strokeColor, float strokeWidth, float opacity, VCodeLabel label, float radius )
	{
		this( bTargetOn, loc, fillColor.getRGB(), strokeColor.getRGB(), strokeWidth, opacity, label, radius );
	}
	
	@Override
	public VCode copy() 
	{
		// Rebuilding through the public constructor runs init again; the label reference is shared
		// rather than duplicated.
		return new VCircle( m_bTargetOn, new Point2D.Float( m_Loc.x, m_Loc.y ), m_fillColor, m_strokeColor, m_strokeWidth, m_opacity, m_label, m_radius );
	}
	
	@Override
	public Shape getStrokeShape( boolean bWithRotation )
	{
		// an ellipse doesn't allow for stroke width, so we have to do that ourselves
		Path2D.Double path = new Path2D.Double();
		int slices = 40;
		// Centring the path half a stroke width inside the radius makes a stroke of width w cover
		// radius-w to radius; e.g. radius 10, width 2 puts the path at 9 and the band from 8 to
		// 10.
		double radius = m_radius - m_strokeWidth / 2.0f;
		double sliceAngle = 2.0*Math.PI / (double)slices;
		for ( int i = 0; i < slices; i++ )
		{
			double x = Math.cos( i * sliceAngle );
			double y = Math.sin( i * sliceAngle );
			if ( i == 0 )
				path.moveTo( x*radius, y*radius );
			else
				path.lineTo( x*radius, y*radius ); 			
		}
		path.closePath();
		AffineTransform at = new AffineTransform();
		at.translate( m_Loc.x, m_Loc.y );
		path.transform( at );
		return path;
	}
	
	@Override
	public Shape getFillShape( boolean bWithRotation )
	{
		// Inset by the full stroke width, so the fill ends where the stroke band begins; radius
		// 10, width 2 gives a box starting at loc-8 with side 16.
		return new Ellipse2D.Double( m_Loc.getX() - m_radius + m_strokeWidth, 
									m_Loc.getY() - m_radius + m_strokeWidth, 
									m_radius*2.0f - m_strokeWidth*2.0f, 
									m_radius*2.0f - m_strokeWidth*2.0f );							
	}
	
	/**
	 * Unit-circle vertex arrays keyed by radius; each caller asking for the same radius gets the
	 * same array instance, so it must not be modified.
	 */
	private static HashMap<Double,float[]> m_hmRadiusToSlices = new HashMap<Double,float[]>();
	
	private static float[] getSlices( double radius )
	{
		// cache the unit-circle vertices per radius
		if ( m_hmRadiusToSlices.containsKey( radius ) )
			return m_hmRadiusToSlices.get( radius );

		// segment count follows the radius, kept between 30 and 1000 segments
		int slices = (int)Math.round(2.0*Math.PI / Math.atan2( 0.005, radius ) );
		slices = Math.max( 30, slices );
		slices = Math.min( slices, MAX_SLICES );
		System.out.printf( "Slice count for %.3f = %d\n", radius, slices );
		
		float sliceAngle = (float)(2.0 * Math.PI / (float)slices);
		// slices + 1 vertices, two coordinates each
		float[] verts = new float[2*MAX_SLICES + 2];
		int count = 0;
		// The loop includes index slices, so the last vertex repeats the first; the buffer sized
		// for MAX_SLICES is then trimmed to count floats.
		for ( int i = 0; i <= slices; i++ )
		{
			verts[count++] = (float)Math.cos( i*sliceAngle );
			verts[count++] = (float)Math.sin( i*sliceAngle );		
		}
		verts = Arrays.copyOf(verts, count);
		m_hmRadiusToSlices.put( radius, verts );
		return verts;
	}
	
	public double getRadius() 
	{
		return m_radius;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + ", rad=" + m_format.format(m_radius);
	}

	@Override
	public boolean equals( Object o )
	{
		if ( o == null || !(o instanceof VCircle) )
			return false;
		
		// True only when the other object is a VCircle whose base fields match and whose radius is
		// exactly equal.
		return super.equals(o) && m_radius == ((VCircle)o).m_radius;
	}

	@Override
	void writeXML(Writer writer) throws IOException {
		writer.write("\t\t<circle ");
		writeXMLParams(writer);
		writeXMLParam(writer, "radius", m_radius);
		writer.write("/>\n");
		
	}
}
