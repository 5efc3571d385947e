/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Canvas;
import com.cete.dynamicpdf.Color;

import java.io.IOException;

/** A straight line, 1 point wide. */
public class Line extends PageElement {
	private final float dx, dy;
	private final Color color;

	public Line(float x1, float y1, float x2, float y2) {
		this(x1, y1, x2, y2, null);
	}

	public Line(float x1, float y1, float x2, float y2, Color color) {
		super(x1, y1);
		dx = x2 - x1;
		dy = y2 - y1;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, float ox, float oy) throws IOException {
		canvas.line(ox + x, oy + y, ox + x + dx, oy + y + dy, 1, color);
	}
}
