/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Canvas;
import com.cete.dynamicpdf.Font;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;

import java.io.IOException;

/** Text in Helvetica, black, broken at the area's width and drawn from its top. */
public class TextArea extends PageElement {
	private final String text;
	private final float width, height;
	private float fontSize = 12;
	private TextAlign align = TextAlign.LEFT;

	public TextArea(String text, float x, float y, float width, float height) {
		super(x, y);
		this.text = text;
		this.width = width;
		this.height = height;
	}

	public void setFontSize(float size) {
		fontSize = size;
	}

	public void setAlign(TextAlign align) {
		this.align = align;
	}

	public float getHeight() {
		return height;
	}

	@Override
	public void draw(Canvas canvas, float ox, float oy) throws IOException {
		canvas.text(text, Font.HELVETICA, fontSize, null, align, VAlign.TOP, ox + x, oy + y, width, height);
	}
}
