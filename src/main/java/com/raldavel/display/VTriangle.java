package com.raldavel.display;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;

/**
 * Draws a triangle width wide and height tall. 
 * The peak is identified by its horizontal offset from center.
 * 
 */

public class VTriangle extends VCode {
	private float m_width;
	private float m_height;
	private float m_peakOffset;

	protected VTriangle () {
	}

	public VTriangle(
			boolean bTargetOn,
			Point2D.Float loc, 
			int fillColor, 
			int strokeColor, 
			float strokeWidth,
			float opacity, 
			VCodeLabel label, 
			float width, 
			float height,
			float peakOffset, 
			float rotation) {
		init(bTargetOn, loc.x, loc.y, fillColor, strokeColor, strokeWidth,
				opacity, label, width, height, peakOffset, rotation);
	}
	/**
	 * Initializes an object of this class. Allows subclassing by other
	 * classes that provide no-arg constructors. 
	 */
	protected void init (
		boolean bTargetOn, 
		float x, 
		float y, 
		int fillColor,
		int strokeColor, 
		float strokeWidth, 
		float opacity, 
		VCodeLabel label,
		float width, 
		float height, 
		float peakOffset, 
		float rotation) 
	{
		super.init(bTargetOn, x, y, fillColor, strokeColor, strokeWidth,
				opacity,
				label);
		m_width = width;
		m_height = height;
		m_peakOffset = peakOffset;
		m_rotation = rotation;
	}

	/**
	 * @see com.raldavel.display.VCode#getStrokeShape()
	 */
	public Shape getStrokeShape(boolean bWithRotation) {

		// A half stroke width centers the stroke on the outline, matching the rectangle.
		Point2D.Float corners [] = findCorners(m_strokeWidth / 2);

		Path2D.Float path = new Path2D.Float();
		path.moveTo(m_Loc.getX() + corners[0].x, m_Loc.getY() + corners[0].y);
		path.lineTo(m_Loc.getX() + corners[1].x, m_Loc.getY() + corners[1].y);
		path.lineTo(m_Loc.getX() + corners[2].x, m_Loc.getY() + corners[2].y);
		path.closePath();
	    if (bWithRotation) {
	    	this.rotate(path, m_Loc);
	    }
		return path;
	}
	
	/**
	 * @see com.raldavel.display.VCode#getFillShape()
	 */
	public Shape getFillShape(boolean bWithRotation) {

		// A full stroke width makes the fill end at the inner edge of the stroke.
		Point2D.Float corners [] = findCorners(m_strokeWidth);

		Path2D.Double path = new Path2D.Double();
		path.moveTo(m_Loc.getX() + corners[0].x, m_Loc.getY() + corners[0].y);
		path.lineTo(m_Loc.getX() + corners[1].x, m_Loc.getY() + corners[1].y);
		path.lineTo(m_Loc.getX() + corners[2].x, m_Loc.getY() + corners[2].y);
		path.closePath();
	    if (bWithRotation) {
	    	this.rotate(path, m_Loc);
	    }
		return path;
	}
	
	/**
	 * @see com.raldavel.display.VCode#copy()
	 */
	public VCode copy() {
		return new VTriangle(m_bTargetOn, new Point2D.Float(m_Loc.x, m_Loc.y),
				m_fillColor, m_strokeColor, m_strokeWidth,
				m_opacity, m_label, m_width, m_height, m_peakOffset, m_rotation);
	}

	/**
	 * Derive the coordinates of the 3 corner points of the triangle, adjusted
	 * to be inset the depth of the stroke width from the actual edge.
	 * <p>
	 * The two base corners are moved up by the stroke width and inward by the
	 * stroke width divided by the tangent of half the corner angle. The peak
	 * is then placed by scaling the outer triangle by the ratio of the inner
	 * base length to the outer base length.
	 * 
	 * @param strokeWidth
	 *            Width of the stroke of the triangle
	 * @return array of point 2D coordinates: the inner left corner, the inner
	 *         peak, and the inner right corner.
	 */
	private Point2D.Float[] findCorners(float strokeWidth) {
		
		// The base corners sit at y = -h/3 and the outer peak at (2p/3, 2h/3). This makes m_Loc
		// the centroid of the three outer corners.
		float vA_x_outer = (-m_width/2) - (m_peakOffset/3);
		float vA_y_outer = (-m_height/3);
		float vC_x_outer = (m_width/2) - (m_peakOffset/3);
		float vC_y_outer = (-m_height/3);
		
		// Alpha is the interior angle at the left base corner. Moving that corner by s vertically
		// and s/tan(alpha/2) horizontally keeps it s away from both the base and the left side.
		// For example, w=20, h=10, p=0 gives alpha=45°, so s=1 shifts x by about 2.41.
		float alpha = (float)Math.atan2 (m_height, m_width/2 + m_peakOffset);
		float vA_x_inner = vA_x_outer + strokeWidth/(float)Math.tan(alpha/2);
		float vA_y_inner = vA_y_outer + strokeWidth;
		
		// Beta is the interior angle at the right base corner, treated the same way but moved
		// leftward.
		float beta = (float)Math.atan2 (m_height, m_width/2 - m_peakOffset);
		float vC_x_inner = vC_x_outer - strokeWidth/(float)Math.tan(beta/2);
		float vC_y_inner = vC_y_outer + strokeWidth;
		
		// The inner triangle is similar to the outer one, so this ratio of base lengths scales
		// every side. A zero width divides by zero. If the two insets together exceed the base,
		// the ratio goes negative.
		float ratio = (vC_x_inner - vA_x_inner) /
						(vC_x_outer - vA_x_outer);
		
		// The peak is reached from the inner left corner along the outer left side vector (w/2 +
		// p, h), scaled by the ratio.
		float vB_x_inner = vA_x_inner + 
					 	(m_width/2 + m_peakOffset) * ratio;
		float vB_y_inner = vA_y_inner + 
							m_height * ratio;
		
		Point2D.Float[] ret = new Point2D.Float[3];
		ret[0] = new Point2D.Float(vA_x_inner,vA_y_inner);
		ret[1] = new Point2D.Float(vB_x_inner,vB_y_inner);
		ret[2] = new Point2D.Float(vC_x_inner,vC_y_inner);
		
		return ret;
	}
	
	/**
	 * @see Object#equals(java.lang.Object)
	 * Returns True only if parameter is a {@link VTriangle}, the base contents
	 * are equal, and width, height and peak offset are equal.
	 */
	public boolean equals(Object o) { 
		
		// instanceof is false for null, so null returns false here.
		if (!(o instanceof VTriangle))
			return false;
		return super.equals(o) &&
				m_width == ((VTriangle) o).m_width &&
				m_height == ((VTriangle) o).m_height &&
				m_peakOffset == ((VTriangle) o).m_peakOffset;
	}

	/**
	 * Method to write XML for a triangle to a writer.
	 * This writes only the actual code element, indented by two tabs and
	 * followed by a newline.
	 * Does not write any information on child codes or node information.
	 * <p>
	 * The format of the XML looks like this:
	 * 		<triangle fill_color="FFFFFF" height="20.0" width="20.0" peak_offset="0.0" stroke="WhiteSmoke"
	 *	  			  stroke_width="0.1" x="0.0" y="0.0" />
	 *
	 * @param writer  Writer to write information to.
	 * @throws IOException
	 */
	void writeXML(Writer writer) throws IOException {
		writer.write("\t\t<triangle ");
		writeXMLParams (writer);
		writeXMLParam (writer, "height", m_height);
		writeXMLParam (writer, "width", m_width);
		// The attributes go after the base ones, in the order height, width, peak_offset.
		writeXMLParam (writer, "peak_offset", m_peakOffset);
		writer.write("/>\n");		
	}
}
