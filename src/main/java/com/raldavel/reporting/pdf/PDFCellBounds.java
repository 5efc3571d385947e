package com.raldavel.reporting.pdf;

import com.cete.dynamicpdf.pageelements.CellPadding;

/**
 * A utility class that allows the caller to set up cell dimensions based on the position relative to the each edge of the cubed cell.
 * 
 *
 */
public class PDFCellBounds {

	/**
	 * An enum to help tell which part of a line to draw around/near a cell
	 * 
	 *
	 */
	public static enum Bounds {
		/**
		 * Values are bit flags: RIGHT=1, LEFT=2, BOTTOM=4, TOP=8. Each combined constant is the
		 * sum of its sides, e.g. TOP_LEFT = 8 + 2 = 10. New or renumbered constants must keep
		 * this, or setPadding sets the wrong sides.
		 */
		NONE(0),
		RIGHT(1),
		LEFT(2),
		LEFT_RIGHT(3),
		BOTTOM(4),
		BOTTOM_RIGHT(5),
		BOTTOM_LEFT(6),
		BOTTOM_LEFT_RIGHT(7),
		TOP(8),
		TOP_RIGHT(9),
		TOP_LEFT(10),
		TOP_LEFT_RIGHT(11),
		TOP_BOTTOM(12),
		TOP_BOTTOM_RIGHT(13),
		TOP_BOTTOM_LEFT(14),
		ALL(15);

		private final int value;

		private Bounds(int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}
	
	private float m_top;
	private float m_bottom;
	private float m_left;
	private float m_right;
	
	/**
	 * Creates a set of cell bounds with all the same paddings
	 * 
	 * @param value the size
	 */
	public PDFCellBounds(float value) {
		m_top = value;
		m_bottom = value;
		m_left = value;
		m_right = value;
	}
	
	/**
	 * Creates a set of cell bounds with top, bottom, left, and right paddings set.
	 * 
	 * @param top 
	 * @param bottom
	 * @param left
	 * @param right
	 */
	public PDFCellBounds(float top, float bottom, float left, float right) {
		m_top = top;
		m_bottom = bottom;
		m_left = left;
		m_right = right;
	}
	
	/**
	 * Creates a set of cell bounds with one size and involving one edge 
	 * 
	 * @param bounds
	 * @param size
	 */
	public PDFCellBounds(Bounds bounds, float size) {
		// All sides start at 0, so sides not named by the bounds stay 0.
		this(0);
		setPadding(bounds, size);
	}
	
	/**
	 * Creates a set of cell bounds with two sizes
	 * 
	 * @param bounds
	 * @param size
	 * @param bounds2
	 * @param size2
	 */
	public PDFCellBounds(Bounds bounds, float size, Bounds bounds2, float size2) {
		this(0);
		// A later pair overwrites any side shared with an earlier one. For example, (ALL, 2, TOP,
		// 5) gives top 5 and the other sides 2.
		setPadding(bounds, size);
		setPadding(bounds2, size2);
	}

	/**
	 * Creates a set of cell bounds with three sizes
	 * 
	 * @param bounds
	 * @param size
	 * @param bounds2
	 * @param size2
	 * @param bounds3
	 * @param size3
	 */
	public PDFCellBounds(Bounds bounds, float size, Bounds bounds2, float size2, Bounds bounds3, float size3) {
		this(0);
		setPadding(bounds, size);
		setPadding(bounds2, size2);
		setPadding(bounds3, size3);
	}
	
	/**
	 * A utility method to set the size using a bounds and the flag values found in the Bounds enum
	 * 
	 * @param bounds
	 * @param size
	 */
	private void setPadding(Bounds bounds, float size) {
		// NONE (0) matches no test and changes nothing. A null bounds throws NullPointerException
		// here.
		int value = bounds.getValue();
		if ((value & Bounds.TOP.getValue()) > 0) {
			
			m_top = size;
		} 
		if ((value & Bounds.BOTTOM.getValue()) > 0) {
			
			m_bottom = size;
		} 
		if ((value & Bounds.LEFT.getValue()) > 0) {
			m_left = size;
			
		} 
		if ((value & Bounds.RIGHT.getValue()) > 0) {
			
			m_right = size;
		} 
	}
	
	/**
	 * Translates the bounds into a CellPadding object
	 * 
	 * @return
	 */
	public CellPadding asPadding() {
		// A new CellPadding is built on each call, so changing it does not alter these bounds.
		CellPadding c = new CellPadding(0);
		c.setTop(m_top);
		c.setBottom(m_bottom);
		c.setLeft(m_left);
		c.setRight(m_right);
		return c;
		
		
	}
	
	/**
	 * Translates the bounds into a PDFBorder object
	 * 
	 * @return
	 */
	public PDFBorder asBorder() {
		return new PDFBorder(m_top, m_bottom, m_left, m_right);
	}
}
