/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

/** Horizontal alignment; getValue() is 1, 2 or 3. */
public enum TextAlign {
	LEFT, CENTER, RIGHT;

	public int getValue() {
		return ordinal() + 1;
	}
}
