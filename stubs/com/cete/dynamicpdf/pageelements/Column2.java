/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

/** A table column of fixed width, with cell properties for the cells that start in it. */
public class Column2 {
	final float width;
	final CellDefault cellDefault = new CellDefault();

	Column2(float width) {
		this.width = width;
	}

	public float getWidth() {
		return width;
	}

	public CellDefault getCellDefault() {
		return cellDefault;
	}
}
