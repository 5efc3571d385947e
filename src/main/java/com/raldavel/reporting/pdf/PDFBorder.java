package com.raldavel.reporting.pdf;

/**
 * An object that contains border widths in floats.
 * 
 *
 */
public class PDFBorder {

	/**
	 * Widths are stored exactly as given. There is no range check, so negative values reach
	 * whatever border they are later copied onto.
	 */
	private float m_top;
	private float m_bottom;
	private float m_left;
	private float m_right;
	
	/**
	 * Creates a border with all sides set to 0
	 */
	public PDFBorder() {
		// Float fields already start at 0. These assignments only make the all-zero default
		// explicit.
		m_top = 0;
		m_bottom = 0;
		m_left = 0;
		m_right = 0;
	}

	/**
	 * Creates a border with the provided widths set as top, bottom, left, right
	 * 
	 * @param top
	 * @param bottom
	 * @param left
	 * @param right
	 */
	public PDFBorder(float top, float bottom, float left, float right) {
		// Argument order is top, bottom, left, right. That differs from the left-first order some
		// callers may expect.
		m_top = top;
		m_bottom = bottom;
		m_left = left;
		m_right = right;
	}

	/**
	 * Sets the width for the top of the border
	 * 
	 * @param val
	 */
	public void setTop(float val) {
		m_top = val;
	}
	
	/**
	 * Sets the width for the bottom of the border
	 * 
	 * @param val
	 */
	public void setBottom(float val) {
		m_bottom = val;
	}

	/**
	 * Sets the width for the left of the border
	 * 
	 * @param val
	 */
	public void setLeft(float val) {
		m_left = val;
	}

	/**
	 * Sets the width for the right of the border
	 * 
	 * @param val
	 */
	public void setRight(float val) {
		m_right = val;
	}
	
	/**
	 * Gets the width of the top of the border
	 * 
	 * @return the width of the top
	 */
	public float getTop() {
		return m_top;
	}

	/**
	 * Gets the width of the bottom of the border
	 * 
	 * @return the width of the bottom
	 */
	public float getBottom() {
		return m_bottom;
	}

	/**
	 * Gets the width of the left of the border
	 * 
	 * @return the width of the left
	 */
	public float getLeft() {
		return m_left;
	}

	/**
	 * Gets the width of the right of the border
	 * 
	 * @return the width of the right
	 */
	public float getRight() {
		return m_right;
	}

}
