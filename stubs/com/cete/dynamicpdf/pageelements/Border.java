/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Color;

/**
 * The four sides of a cell's or table's border. A side's width or colour never set is taken from
 * the column or table; a width of 0 draws nothing.
 */
public class Border {
	/** Top, bottom, left, right. */
	final Side[] sides = { new Side(), new Side(), new Side(), new Side() };

	public Side getTop() {
		return sides[0];
	}

	public Side getBottom() {
		return sides[1];
	}

	public Side getLeft() {
		return sides[2];
	}

	public Side getRight() {
		return sides[3];
	}

	public void setWidth(float width) {
		for (Side s : sides) {
			s.setWidth(width);
		}
	}

	public void setColor(Color color) {
		for (Side s : sides) {
			s.setColor(color);
		}
	}

	/** The top side's width (callers set all sides alike). */
	public float getWidth() {
		return sides[0].width == null ? 0 : sides[0].width;
	}

	/** One side of a border. */
	public static class Side {
		Float width;
		Color color;

		public void setWidth(float width) {
			this.width = width;
		}

		public void setColor(Color color) {
			this.color = color;
		}
	}
}
