/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Canvas;

import java.io.IOException;

/** What a page or a table cell holds: drawn at its x, y from an origin (the page body or the cell). */
public abstract class PageElement {
	float x, y;

	PageElement(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** Draws this element at (ox + x, oy + y). */
	public abstract void draw(Canvas canvas, float ox, float oy) throws IOException;

	/** The size taken in a table cell. */
	float width() {
		return 0;
	}

	float height() {
		return 0;
	}
}
