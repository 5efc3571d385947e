/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

/** Space inside a cell's edges, per side; a side never set is taken from the column or table. */
public class CellPadding {
	/** Top, bottom, left, right; null where not set. */
	final Float[] sides = new Float[4];

	CellPadding() {
	}

	public CellPadding(float all) {
		java.util.Arrays.fill(sides, all);
	}

	public void setTop(float v) {
		sides[0] = v;
	}

	public void setBottom(float v) {
		sides[1] = v;
	}

	public void setLeft(float v) {
		sides[2] = v;
	}

	public void setRight(float v) {
		sides[3] = v;
	}
}
