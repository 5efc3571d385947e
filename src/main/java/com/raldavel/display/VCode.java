/*
 * Decodes targets from two binary layouts into circle, ellipse, rectangle, line, triangle, path
 * and polygon subclasses, then paints them and writes them as XML attributes. Both parsers read
 * fields strictly in stream order, so the position of each optional block decides what every later
 * read sees. Painting draws the fill, then the stroke, then the label, each skipped by colour,
 * width and opacity rules based on the shared colour encoding. Subclasses supply the shapes and
 * the element name, and reuse init, rotate and writeXMLParams.
 */
package com.raldavel.display;

import com.raldavel.util.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Arrays;

public abstract class VCode implements Cloneable
{
	// modify parseVCodeVersion23() if this changes!
	private static final int CIRCLE = 1;
	/**
	 * Shape codes shared by both layouts; the newer one switches on them directly.
	 */
	private static final int ELLIPSE = 2;
	private static final int RECTANGLE = 3;
	private static final int LINE = 4;
	private static final int TRIANGLE = 5;
	private static final int PATH = 6;
	private static final int POLYGON = 7;
	

	static VCode parseVCode23( ByteBuffer rawFrame )
	{
		return parseVCodeVersion23( new VCodeByteBuffer( rawFrame ), true );
	}
	
	static VCode parseVCode37( ByteBuffer rawFrame )
	{
		return parseVCodeVersion37( new VCodeByteBuffer( rawFrame ) );
	}

	private static VCircle CIRCLE_CODE = null;
	private static VEllipse ELLIPSE_CODE = null;
	private static VRectangle RECTANGLE_CODE = null;
	private static VLine LINE_CODE = null;
	private static VTriangle TRIANGLE_CODE = null;
	/**
	 * Fixed-point divisor for the older layout: a raw 2500000 becomes 2.5.
	 */
	private static final float SCALE_TO_FLOAT = 1000000;
	
	public static VCode parseVCodeVersion23( VCodeByteBuffer rawFrame, boolean bCreateNew )
	{
		int val = rawFrame.getInt();
		// High 16 bits hold the type and low 16 bits the on flag; the shift comes before the mask,
		// so a header of 0x0001_0001 gives type 1, shown.
		int targetType = val >> 16 & 0x0000FFFF;
		boolean bHasLabel = false;
		boolean bHasID = false;
		if ( targetType == 0x0000FFFF )
			throw new IllegalArgumentException( "End of VCodes found" );
		// Type flags are stacked as offsets: 111 becomes 11 with an ID, then 1 with a label,
		// giving a labelled circle whose ID is read last.
		if ( targetType >= 100 )
		{
			targetType -= 100;
			bHasID = true;
		}
		// A value of exactly 10 after this test stays 10 and falls to the default branch below.
		if ( targetType > 10 )
		{
			targetType -= 10;
			bHasLabel = true;
		}
		boolean bTargetOn = (val & 0x0000FFFF) != 0;
		
		Point2D.Float loc = new Point2D.Float( rawFrame.getInt() / SCALE_TO_FLOAT, rawFrame.getInt() / SCALE_TO_FLOAT );
		int fillColor = rawFrame.getInt();
		int strokeColor = rawFrame.getInt();
		float strokeWidth  = rawFrame.getInt() / SCALE_TO_FLOAT;
		// Opacity is sent as a percentage, so 75 becomes 0.75.
		float opacity = rawFrame.getInt() / 100.0f;
		
		VCodeLabel label = null;
		VCode ret;
		if ( targetType == CIRCLE )
		{
			float radius = rawFrame.getInt() / SCALE_TO_FLOAT;
			// The label bytes follow the shape's parameters, so it must be read after them.
			if ( bHasLabel )
				label = new VCodeLabel( rawFrame, opacity );
			ret = new VCircle( bTargetOn, loc, fillColor, strokeColor, strokeWidth, opacity, label, radius );
		}
		else if ( targetType == ELLIPSE )
		{
			float majorRadius = rawFrame.getInt() / SCALE_TO_FLOAT;
			float minorRadius = rawFrame.getInt() / SCALE_TO_FLOAT;
			float orientation = rawFrame.getInt() / SCALE_TO_FLOAT;
			if ( bHasLabel )
				label = new VCodeLabel( rawFrame, opacity );
			ret = new VEllipse( bTargetOn, loc, fillColor, strokeColor, strokeWidth, opacity, label, majorRadius, minorRadius, orientation );
		}
		else if ( targetType == RECTANGLE )
		{
			float length = rawFrame.getInt() / SCALE_TO_FLOAT;
			float height = rawFrame.getInt() / SCALE_TO_FLOAT;
			float orientation = rawFrame.getInt() / SCALE_TO_FLOAT;
			if ( bHasLabel )
				label = new VCodeLabel( rawFrame, opacity );
			ret = new VRectangle( bTargetOn, loc, fillColor, strokeColor, strokeWidth, opacity, label, length, height, orientation );
		}
		else if ( targetType == LINE )
		{
			float endpointX = rawFrame.getInt() / SCALE_TO_FLOAT;
			float endpointY = rawFrame.getInt() / SCALE_TO_FLOAT;
			if ( bHasLabel )
				label = new VCodeLabel( rawFrame, opacity );
			ret = new VLine( bTargetOn, loc, fillColor, strokeColor, strokeWidth, opacity, label, new Point2D.Float( endpointX, endpointY ) );
		}
		else if ( targetType == TRIANGLE )
		{
			float width = rawFrame.getInt() / SCALE_TO_FLOAT;
			float height = rawFrame.getInt() / SCALE_TO_FLOAT;
			float peakOffset = rawFrame.getInt() / SCALE_TO_FLOAT;
			float orientation = rawFrame.getInt() / SCALE_TO_FLOAT;
			if ( bHasLabel )
				label = new VCodeLabel( rawFrame, opacity );
			ret = new VTriangle( bTargetOn, loc, fillColor, strokeColor, strokeWidth, opacity, label, width, height,
					peakOffset, orientation );
		}
		else
		{
			// Unknown types read no shape parameters and give a hidden circle of radius 0.
			ret = new VCircle( false, loc, fillColor, strokeColor, strokeWidth, opacity, null, 0.0f  );
		}
		if ( bHasID )
		{
			// The ID comes after any label, so it has to be read last.
			ret.m_ID = rawFrame.getInt();
		}
		return ret;
	}

	/**
	 * Reads a length word, a flag bitfield, optional ID and colour blocks, sizes, locations and an
	 * optional label, then checks that the bytes consumed match the declared length.
	 */
	private static VCode parseVCodeVersion37( VCodeByteBuffer rawFrame )
	{
		int startingReadPosition = rawFrame.position();
		// in 32-bit chunks
		int codeLenInInts = rawFrame.get();
		int shape = rawFrame.get();
		int bitfield = rawFrame.getShort();
		boolean bShowOperator = (bitfield & 0x01) == 1;
		boolean bShowSubject = (bitfield >> 1 & 0x01) == 1;
		boolean bIsMultiVCode = (bitfield >> 2 & 0x01) == 1;
		boolean bHasLabel = (bitfield >> 3 & 0x01) == 1;
		boolean bIsPerm = (bitfield >> 4 & 0x01) == 1;
		boolean bHasFill = (bitfield >> 5 & 0x01) == 1;
		boolean bHasStroke = (bitfield >> 6 & 0x01) == 1;
		boolean bHasRotation = (bitfield >> 7 & 0x01) == 1;
		boolean bHasPeakOffset = (bitfield >> 8 & 0x01) == 1;
		boolean bUse10mResolutionPosition = (bitfield >> 9 & 0x01) == 1;
		boolean bUse10mResolutionSize = (bitfield >> 10 & 0x01) == 1;
		boolean bIsFillAnImage = (bitfield >> 11 & 0x01) == 1;
		boolean bIsStrokeAnImage = (bitfield >> 12 & 0x01) == 1;
		
		int permID = -1; // 16-bit range
		int extraInfoLen = 0;
		// A zero ID maps to -1, so isPermanent is false for it.
		if ( bIsPerm || bIsMultiVCode || bHasLabel ) // non-permanent single-location type targets don't get this
		{
			permID = rawFrame.getShort();
			if ( permID == 0 )
				permID = -1;
			// # of locations if multivcode, # of chars in label if a label, #of vertices if polygon/path (the last 2 do not allow for multiVCode)
			extraInfoLen = rawFrame.getShort();
		}
		int fillColor = NO_FILL;
		int strokeColor = NO_COLOUR;
		float strokeWidth = 0.0f;
		float opacity = 1.0f;
		if ( bHasFill )
		{
			fillColor = rawFrame.getInt();
			opacity = extractOpacity( fillColor );
			fillColor = extractColor( fillColor, bIsFillAnImage );
		}
		if ( bHasStroke )
		{
			strokeColor = rawFrame.getInt();
			// A stroke overrides the opacity taken from the fill, and a label later overrides it
			// again, so the last block present wins.
			opacity = extractOpacity( strokeColor );
			strokeColor = extractColor( strokeColor, bIsStrokeAnImage );
			// Stroke width is always read at normal resolution, whatever the size flag says.
			strokeWidth = rawFrame.ticksToMeasure( false );
			rawFrame.getShort(); // stroke attributes, unused
		}
		float size1 = 0;
		float size2 = 0;
		float size3 = 0;
		float rotation = 0;
		// Paths and polygons carry no size pair; all their geometry comes from the location list.
		if ( shouldReadArgs( shape ) )
		{
			size1 = rawFrame.ticksToMeasure( bUse10mResolutionSize );
			size2 = rawFrame.ticksToMeasure( bUse10mResolutionSize );
		}
		// Either flag reads both the third size and the rotation, so a rotated rectangle still
		// consumes a size3 slot.
		if ( bHasPeakOffset || bHasRotation )
		{
			size3 = rawFrame.ticksToMeasure( bUse10mResolutionSize );
			rotation = rawFrame.ticksToRotation();
		}
		// Without the multi flag there is exactly one location, even when extraInfoLen holds a
		// label length.
		int locationCount = bIsMultiVCode ? extraInfoLen : 1;
		if ( locationCount < 1 || ( bHasLabel && extraInfoLen < 0 ) )
		{
			Log.get().warn( "Unexpected vcode location or label length!" );
			return null;
		}
		Point2D.Float[] locs = new Point2D.Float[locationCount];
		for ( int i = 0; i < locationCount; i++ )
		{
			float x = rawFrame.ticksToMeasure( bUse10mResolutionPosition );
			float y = rawFrame.ticksToMeasure( bUse10mResolutionPosition );
			locs[i] = new Point2D.Float( x, y );
		}
		VCodeLabel label = null;
		if ( bHasLabel )
		{
			// Label text is padded to whole 32-bit words: 5 characters read ceil(5/4)=2 words,
			// i.e. 8 bytes, and only the first 5 are decoded.
			int intCount = (int)Math.ceil( (double)extraInfoLen / 4.0 );
			byte[] strBytes = new byte[intCount * 4];
			for ( int i = 0; i < strBytes.length; i++ )
				strBytes[i] = rawFrame.get();
			String strValue = new String( strBytes, 0, extraInfoLen );
			int labelColor = rawFrame.getInt();
			opacity = extractOpacity( labelColor );
			labelColor = extractColor( labelColor, false );
			float textHeight = rawFrame.ticksToMeasure( false );
			rawFrame.getShort(); // text attributes, unused
			label = new VCodeLabel( strValue, labelColor, textHeight, opacity );
		}
		boolean bTargetOn = bShowOperator || bShowSubject;
		VCode vcode = null;
		switch( shape )
		{
			case CIRCLE:
				vcode = new VCircle( bTargetOn, locs[0], fillColor, strokeColor, strokeWidth, opacity, label, size1 );
				break;
			case ELLIPSE:
				vcode = new VEllipse( bTargetOn, locs[0], fillColor, strokeColor, strokeWidth, opacity, label, size1, size2, rotation );
				break;
			case RECTANGLE:
				vcode = new VRectangle( bTargetOn, locs[0], fillColor, strokeColor, strokeWidth, opacity, label, size1, size2, rotation );
				break;
			case LINE:
				vcode = new VLine( bTargetOn, locs[0], fillColor, strokeColor, strokeWidth, opacity, label, new Point2D.Float( size1, size2 ) );
				break;
			case TRIANGLE:
				vcode = new VTriangle( bTargetOn, locs[0], fillColor, strokeColor, strokeWidth, opacity, label, size1, size2, size3, rotation );
				break;
			case PATH:
				vcode = new VPath( bTargetOn, strokeColor, strokeWidth, opacity, locs );
				break;
			case POLYGON:
			{
				Point2D.Float center = locs[0];
				// The first location is the polygon's centre; the rest are its vertices.
				locs = Arrays.copyOfRange(locs, 1, locs.length);
				vcode = new VPolygon( bTargetOn, center, fillColor, strokeColor, strokeWidth, opacity, rotation, locs );
				break;
			}
			default:
				return null;
		}

		vcode.m_ID = permID;
		// Paths and polygons use every location as a vertex; other shapes with several locations
		// are wrapped so the one decoded shape repeats at each one.
		if ( locationCount > 1 && shape != PATH && shape != POLYGON )
			vcode = new MultiVCode( vcode, locs );
		
		// The declared length counts 32-bit words, e.g. 6 words should consume 24 bytes; on a
		// mismatch the buffer jumps to the declared end so the next code starts aligned.
		if ( codeLenInInts * 4 != rawFrame.position() - startingReadPosition )
		{
			// Avoid cascade failure when part of a vcode's parameters don't parse correctly
			Log.get().warn( "Unexpected vcode size difference!" );
			rawFrame.position( startingReadPosition + codeLenInInts*4 );
		}
		return vcode;
	}
	
	private static boolean shouldReadArgs( int shape )
	{
		// poly/path shapes handle all args differently
		return shape != PATH && shape != POLYGON;
	}

	protected boolean m_bTargetOn;
	protected Point2D.Float m_Loc = new Point2D.Float();
	/**
	 * BLANK_COLOR (MIN_VALUE) means none; other negatives are negated image numbers.
	 */
	protected int m_fillColor;  // if < 0, then image number, else RGB. can be MIN_VALUE, no fill
	protected int m_strokeColor; // if < 0, then image number, else RGB. can be MIN_VALUE, no fill
	protected float m_strokeWidth = 0;
	/**
	 * Overwritten by each colour or label block the newer parser reads.
	 */
	protected float m_opacity; // for shape fill AND outline
	protected VCodeLabel m_label = null;
	protected float m_rotation;
	/**
	 * -1 means no ID; only positive values count as permanent.
	 */
	protected int m_ID = -1;
	
	public final static int BLANK_COLOR = Integer.MIN_VALUE;
	protected final static int NO_COLOUR = 0x01000000;
	/**
	 * Set above the 24-bit RGB range, so no masked colour can ever equal it.
	 */
	public  final static int NO_FILL 	 = 0x01000000;
	protected final static int MAX_SLICES = 1000;
	protected static final DecimalFormat m_format = new DecimalFormat( "0.000" );

	public VCode()
	{
		
	}
	
	public VCode( boolean bTargetOn, Point2D loc, int fillColor, int strokeColor, float strokeWidth, float opacity, VCodeLabel label )
	{	
		init( bTargetOn, (float)loc.getX(), (float)loc.getY(), fillColor, strokeColor, strokeWidth, opacity, label );
	}
	
	public void init( boolean bTargetOn, float x, float y, int fillColor, int strokeColor, float strokeWidth, float opacity, VCodeLabel label )
	{
		m_bTargetOn = bTargetOn;
		m_Loc.x = x;
		m_Loc.y = y;
		// Only positive colours are masked; negative image numbers and BLANK_COLOR pass through
		// unchanged.
		if ( fillColor != NO_FILL && fillColor > 0)
			fillColor &= 0x00FFFFFF;  // drop transparency by force
		if ( strokeColor != NO_FILL && strokeColor > 0)
			strokeColor &= 0x00FFFFFF;  // drop transparency by force
		m_fillColor = fillColor;
		m_strokeColor = strokeColor;
		m_strokeWidth = strokeWidth;
		m_opacity = opacity;
		m_label = label;
	}

	public boolean isOn() { return m_bTargetOn; }
	public Point2D.Float getLocation() { return m_Loc; }
	public int getID() { return m_ID; }
	public boolean isPermanent() { return m_ID > 0; }
	public double getRotation() { return m_rotation; }
	
	public void paint( Graphics2D g, PaintHelper paintHelper )
	{
		if ( !m_bTargetOn )
			return;
		// The stroke is painted after the fill and the label last, so the label stays on top.
		paintFill( g, paintHelper );
		paintStroke( g, paintHelper );
		if ( m_label != null )
			m_label.paint( g, paintHelper, m_Loc );
	}
	
	void paintStroke( Graphics2D g, PaintHelper paintHelper )
	{
		// Image strokes (negative values) are never drawn here, and neither are strokes that match
		// the background.
		if ( m_strokeColor == NO_FILL || m_strokeColor < 0 || m_strokeWidth <= 0 || paintHelper.isBackgroundColor( m_strokeColor ) 
			|| m_opacity == 0.0f )
			return;
		Shape s = getStrokeShape( true );
		if ( s == null )
			return;
		g.setColor( PaintHelper.buildColor( m_strokeColor, m_opacity ) );
		g.setStroke( new BasicStroke( m_strokeWidth, BasicStroke.CAP_BUTT, getStrokeJoinType() ) ); 
		g.draw( s );
	}
	
	protected int getStrokeJoinType()
	{
		return BasicStroke.JOIN_MITER;
	}
	
	void paintFill( Graphics2D g, PaintHelper paintHelper )
	{
		if ( m_fillColor == NO_FILL || m_opacity == 0.0f )
			return;
		Shape s = getFillShape( true );
		if ( s == null )
			return;
		// RGB fills are skipped for lines and for background-coloured fills; a background-matching
		// RGB fill then fails isImageFill too, so nothing is drawn.
		if ( m_fillColor >= 0 && !(s instanceof Line2D) && !paintHelper.isBackgroundColor( m_fillColor ) )
		{
			g.setColor( PaintHelper.buildColor( m_fillColor, m_opacity ) );
			g.fill( s );
		}
		else if ( isImageFill() )
		{
			// draw image over the entire fill region
			BufferedImage img = paintHelper.getImage( m_fillColor );
			if ( img != null )
				paintHelper.drawImage( g, img, this );
		}
	}
	
	public abstract VCode copy();
	public abstract Shape getStrokeShape( boolean bWithRotation );
	public abstract Shape getFillShape( boolean bWithRotation );
	public boolean isRectangle() { return false; }
	
	protected void rotate( Path2D shape, Point2D aboutPoint )
	{
		// Calls the overridable getRotation to decide whether to rotate, but always turns by
		// m_rotation.
		if ( getRotation() != 0.0 )
		{
			// rotate the shape about the given point
			AffineTransform at = new AffineTransform();
			at.rotate( m_rotation, aboutPoint.getX(), aboutPoint.getY() );
			shape.transform( at );
		}		
	}
	
	public void setLabel( VCodeLabel label )
	{
		m_label = label;
	}
	
	public VCodeLabel getLabel()
	{
		return m_label;
	}
	
	/**
	 * The mask always leaves a non-negative 24-bit RGB, so this cannot set an image fill,
	 * BLANK_COLOR or NO_FILL; NO_FILL itself masks to 0, which is black.
	 */
	public void setFillColor( int color ) { m_fillColor = color & 0x00FFFFFF; }

	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( this.getClass().getSimpleName() );
		// The default -1 is left out of the text.
		if ( m_ID != -1 )
		{
			sb.append( ", id=" );
			sb.append( m_ID );
		}
		sb.append( ", show=" );
		sb.append( m_bTargetOn );
		sb.append( ", loc=(" );
		sb.append( m_format.format(m_Loc.x) );
		sb.append( ", " );
		sb.append( m_format.format(m_Loc.y) );
		sb.append( ")" );
		sb.append( ", fill=" );
		sb.append( Integer.toHexString( m_fillColor ) );
		sb.append( ", stroke=" );
		sb.append( Integer.toHexString( m_strokeColor ) );
		sb.append( ", stroke width=" );
		sb.append( m_format.format( m_strokeWidth ) );
		sb.append( ", opacity=" );
		sb.append( m_format.format( m_opacity ) );
		if ( m_label != null )
		{
			sb.append( ", label=" );
			sb.append( m_label.getLabel() );
		}
		return sb.toString();
	}
	
	@Override
	public boolean equals( Object o )
	{
		if ( o == null || !(o instanceof VCode) )
			return false;
		VCode other = (VCode)o;
		boolean bLabelMatch;
		if ( m_label == null )
			bLabelMatch = other.m_label == null;
		else
			bLabelMatch = m_label.equals( other.m_label );
		// Floats are compared exactly, and subclasses add their own fields on top of this check.
		return m_bTargetOn == other.m_bTargetOn && m_Loc.equals( other.m_Loc ) 
			&& m_fillColor == other.m_fillColor && m_strokeColor == other.m_strokeColor
			&& m_strokeWidth == other.m_strokeWidth && m_opacity == other.m_opacity
			&& m_rotation == other.m_rotation && m_ID == other.m_ID 
			&& bLabelMatch;
	}
	
	public boolean isImageFill()
	{
		// Excludes MIN_VALUE because that value is BLANK_COLOR rather than an image.
		return m_fillColor < 0 && m_fillColor > Integer.MIN_VALUE;
	}

	public boolean isImageStroke()
	{
		return m_strokeColor < 0 && m_strokeColor > Integer.MIN_VALUE;
	}

	public Color getFillColor() { return new Color( m_fillColor ); }
	public Color getStrokeColor() { return new Color( m_strokeColor ); }
	public double getStrokeWidth() { return m_strokeWidth; }
	abstract void writeXML( Writer writer ) throws IOException;
	
	protected void writeXMLParams( Writer writer ) throws IOException
	{
		writeXMLParam( writer, "on", m_bTargetOn ? "true" : "false" );
		writeXMLParam( writer, "location", m_Loc.getX() + ", " + m_Loc.getY() );
		if ( m_fillColor != BLANK_COLOR )
		{
			if ( isImageFill() )
				writeXMLParam( writer, "fill_image", Math.abs(m_fillColor) );						
			else
				writeXMLParam( writer, "fill_color", "#" + padHexString( m_fillColor ) );			
		}
		if ( m_strokeColor != BLANK_COLOR )
		{
			if ( isImageStroke() )
				writeXMLParam( writer, "stroke_image", Math.abs(m_strokeColor) );						
			else
				writeXMLParam( writer, "stroke_color", "#" + padHexString( m_strokeColor ) );			
		}
		writeXMLParam( writer, "stroke_width", m_strokeWidth );
		writeXMLParam( writer, "opacity", m_opacity );			
		writeXMLParam( writer, "rotation", m_rotation );
		if ( m_label != null )
			writeXMLParam( writer, "label", m_label.getLabel() );
		if ( isPermanent() )
			writeXMLParam( writer, "id", Integer.toString(m_ID) );
	}
	
	protected void writeXMLParam( Writer writer, String key, String value ) throws IOException
	{
		writer.write( key );
		writer.write( "=\"" );
		writer.write( escapeXMLAttribute( value ) );
		writer.write( "\" " );
	}
	
	private static String escapeXMLAttribute( String value )
	{
		// Ampersands are replaced first so the entities added later are not escaped twice.
		return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
			.replace( "\"", "&quot;" ).replace( "'", "&apos;" );
	}
	
	protected void writeXMLParam( Writer writer, String key, double value ) throws IOException
	{
		writer.write( key );
		writer.write( "=\"" );
		writer.write( Double.toString(value) );
		writer.write( "\" " );				
	}
	
	private String padHexString( int value ) 
	{
		// Pads to at least six hex digits: 0xFF becomes "0000ff".
		return String.format("%1$06x", value );	   
	}
	
	// extract first byte and convert [ 0, 255 ] to [ 0.0f, 1.0f ]
	private static float extractOpacity( int color )
	{
		// Takes the top byte as alpha: 0x80 gives 128/255 ≈ 0.502.
		return (color >> 24 & 0xFF) / 255.0f;
	}

	private static int extractColor( int color, boolean bIsImage )
	{
		// zero the color's opacity byte
		color &= 0x00FFFFFF;
		// Image numbers are negated to match the field encoding, e.g. 5 becomes -5.
		if ( bIsImage )
		{
			// image IDs are stored as negative values
			color = -color;
		}
		return color;
	}    
}
