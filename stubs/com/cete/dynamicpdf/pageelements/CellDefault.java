/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Color;
import com.cete.dynamicpdf.Font;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;

/**
 * Cell properties of a cell, a column or a table. Each is read when the table is laid out: a cell
 * takes what it does not set from its column, then from the table, then the default (Helvetica 12,
 * black, no background, top left, no padding, no border).
 */
public class CellDefault {
	Font font;
	Float fontSize;
	Color textColor, backgroundColor;
	TextAlign align;
	VAlign vAlign;
	CellPadding padding;
	final Border border = new Border();

	CellDefault() {
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setFontSize(float size) {
		fontSize = size;
	}

	public void setTextColor(Color color) {
		textColor = color;
	}

	public void setBackgroundColor(Color color) {
		backgroundColor = color;
	}

	public void setAlign(TextAlign align) {
		this.align = align;
	}

	public void setVAlign(VAlign vAlign) {
		this.vAlign = vAlign;
	}

	/** Shared with whoever else was given it; read when the table is laid out. */
	public void setPadding(CellPadding padding) {
		this.padding = padding;
	}

	/** This padding, created with no side set if none was given. */
	public CellPadding getPadding() {
		if (padding == null) {
			padding = new CellPadding();
		}
		return padding;
	}

	public Border getBorder() {
		return border;
	}
}
