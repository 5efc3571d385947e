/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

/** A table cell holding text or an element (an image or a table). */
public class Cell2 extends CellDefault {
	final String text;
	PageElement element;
	int columnSpan = 1, rowSpan = 1;
	/** Where the last layout put the cell: row, column and the spans that fit the table. */
	int row, column, columns, rows;

	Cell2(String text, PageElement element) {
		this.text = text;
		this.element = element;
	}

	public void setColumnSpan(int n) {
		columnSpan = n;
	}

	public void setRowSpan(int n) {
		rowSpan = n;
	}

	/** The element is shown instead of the cell's text. */
	public void setElement(PageElement element) {
		this.element = element;
	}
}
