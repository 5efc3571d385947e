/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

/** Paper sizes in points. */
public enum PageSize {
	LETTER(612, 792), A4(595, 842);

	final float width, height;

	PageSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
