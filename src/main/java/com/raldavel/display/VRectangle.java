package com.raldavel.display;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;

/**
 * Draws a rectangle 
 * 
 */

public class VRectangle extends VCode 
{
	/**
	 * Full size along x, centered on m_Loc. m_height is the full size along y.
	 */
	private float m_length;
	private float m_height;

	protected VRectangle() {
	}

	public VRectangle(
			boolean bTargetOn,
			Point2D.Float loc, 
			int fillColor,
			int strokeColor,
			float strokeWidth, 
			float opacity, 
			VCodeLabel label,
			float length, 
			float height,
			float rotation) {
		init(bTargetOn, loc.x, loc.y, fillColor, strokeColor, strokeWidth, opacity, label, length, height, rotation);
	}

	protected void init(
			boolean bTargetOn,
			float x, 
			float y, 
			int fillColor,
			int strokeColor,
			float strokeWidth, 
			float opacity,
			VCodeLabel label,
			float length,
			float height,
			float rotation) {

		super.init(bTargetOn, x, y, fillColor, strokeColor, strokeWidth, opacity,
				label);
		m_length = length;
		m_height = height;
		m_rotation = rotation;
	}

	/** 
	 * @see com.raldavel.display.VCode#getStrokeShape()
	 */
	public Shape getStrokeShape(boolean bWithRotation) 
	{
		// Drawing the lines in the center of the stroke width,
		//  rather than inside the outer lines.
		float outerLength = m_length / 2;
		// The stroke path runs through the middle of the stroke, so its outer edge lands on half
		// the length and height. For example, length 20 and stroke width 2 put the path at x = ±9,
		// and the stroke covers 8 to 10.
		float innerLength = outerLength - m_strokeWidth / 2;
		float outerHeight = m_height / 2;
		float innerHeight = outerHeight - m_strokeWidth / 2;
		
		Path2D.Float path = new Path2D.Float();
		path.moveTo(innerLength, innerHeight); 
		path.lineTo(innerLength, -innerHeight);
		path.lineTo(-innerLength, -innerHeight);
		path.lineTo(-innerLength, innerHeight);
		path.closePath();
		AffineTransform at = new AffineTransform();
		// The corners are built around the origin and then moved to m_Loc. Rotation comes after
		// the move and turns about m_Loc, so the shape spins about its own center.
		at.translate(m_Loc.x, m_Loc.y);
		path.transform(at);
	    if (bWithRotation) {
	    	this.rotate(path, m_Loc);
	    }

		return (Shape)path;
	}

	/** 
	 * @see com.raldavel.display.VCode#getFillShape()
	 */
	public Shape getFillShape(boolean bWithRotation) {
		
		float outerLength = m_length / 2;
		// The fill is inset by the full stroke width so that it ends at the inner edge of the
		// stroke. For example, length 20 and stroke width 2 put the fill edge at x = ±8.
		float innerLength = outerLength - m_strokeWidth;
		float outerHeight = m_height / 2;
		float innerHeight = outerHeight - m_strokeWidth;
		
		Path2D.Float path = new Path2D.Float();
		path.moveTo(innerLength, innerHeight); 
		path.lineTo(innerLength, -innerHeight);
		path.lineTo(-innerLength, -innerHeight);
		path.lineTo(-innerLength, innerHeight);
		path.closePath();
		AffineTransform at = new AffineTransform();
		at.translate(m_Loc.x, m_Loc.y);
		path.transform(at);
	    if (bWithRotation) {
	    	this.rotate(path, m_Loc);
	    }

		return (Shape)path;
	}

	/**
	 * @see com.raldavel.display.VCode#copy()
	 */
	public VCode copy() {
		// A new point is built so the copy and the original do not share one location object.
		return new VRectangle(m_bTargetOn, new Point2D.Float(m_Loc.x, m_Loc.y),
				m_fillColor, m_strokeColor, m_strokeWidth,
				m_opacity, m_label, m_length, m_height, m_rotation);
	}

	/** 
	 * @see com.raldavel.display.VCode#equals()
	 * return True only if o is a VRectangle, the base contents are equal,
	 * and length and height are equal.
	 */
	public boolean equals(Object o) {
		if (o == null
			|| !(o instanceof VRectangle))
			return false;
		// Sizes are compared with float ==, so a NaN length or height never equals anything, not
		// even the same object.
		return super.equals(o)
				&& m_length == ((VRectangle) o).m_length
				&& m_height == ((VRectangle) o).m_height;
				
	}

	/**
	 * Method to write XML for a rectangle to a writer.
	 * This writes only the actual code element, indented by two tabs and
	 * followed by a newline.
	 * Does not write any information on child codes or node information.
	 * <p>
	 * The format of the XML looks like this:
	 * 	<rectangle fill_color="FFFFFF" height="20.0" length="20.0" stroke="WhiteSmoke" stroke_width="0.1" x="0.0" y="0.0" />
	 *
	 * @param writer  Writer to write information to.
	 * @throws IOException
	 */
	void writeXML(Writer writer) throws IOException {
		writer.write("\t\t<rectangle ");
		writeXMLParams (writer);
		// The attributes go after the base ones, in the order height, then length.
		writeXMLParam (writer, "height", m_height);
		writeXMLParam (writer, "length", m_length);
		writer.write("/>\n");		
	}

	public boolean isRectangle() {
		return true;
	}

}
