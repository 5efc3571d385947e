package com.raldavel.reporting.pdf;

import com.raldavel.resources.Fonts;
import com.cete.dynamicpdf.Font;
import com.cete.dynamicpdf.RgbColor;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.CellPadding;

/**
 * An object that holds all the cell styling related properties so when a cell
 * is added to the PDFTable via addCell, the cell also will have it's properties
 * applied like TextAlign, VAlign, Border, Padding, and TextProperties.
 * 
 * 
 */
public class PDFProperties {

	private TextAlign m_textAlign = null;
	private VAlign m_vAlign = null;
	private CellPadding m_cellPadding = null;
	private PDFBorder m_cellBorder = null;
	/**
	 * This initializer runs for every instance, including each getClone and each constructor that
	 * later replaces the font. The font lookup therefore happens on all of them.
	 */
	private Font m_font = Fonts.getFontForPDF("arial.ttf");
	/**
	 * Span and size defaults here are always applied to the cell by applyCellProperties, even when
	 * never set.
	 */
	private float m_fontSize = 12;
	private int m_colSpan = 1;
	private int m_rowSpan = 1;
	private RgbColor m_rgb = null;

	/**
	 * Sets up the default parameter where all the properties are set to null, font to arial, and font size to 12. 
	 */
	public PDFProperties() {

	}

	/**
	 * Performs a copy of this object and returns a new one with all the 
	 * same parameters. The contained objects are shared, not copied.
	 * 
	 * @return a new PDFProperties object with all the same parameters
	 */
	public PDFProperties getClone() {

		// This is a shallow copy. The padding, border, colour and font objects are shared, so
		// mutating one through the clone's getters also changes this object.
		PDFProperties clone = new PDFProperties()
				.textAlign(this.m_textAlign)
				.vAlign(this.m_vAlign)
				.padding(this.m_cellPadding)
				.border(this.m_cellBorder)
				.font(this.m_font)
				.fontSize(this.m_fontSize)
				.colspan(this.m_colSpan)
				.rowspan(this.m_rowSpan)
				.colour(this.m_rgb);

		return clone;
	}

	/**
	 * Sets up the PDFProperties object with the textalign and valign given.
	 * 
	 * @param t
	 * @param v
	 */
	public PDFProperties(TextAlign t, VAlign v) {
		// Calling this() keeps the field defaults (font, size 12, spans 1) before the given values
		// overwrite some of them.
		this();

		m_textAlign = t;
		m_vAlign = v;

	}
	
	/**
	 * Sets up the PDFProperties with the font and font size
	 * 
	 * @param font the font to set
	 * @param fontSize the size of the font
	 */
	public PDFProperties(Font font, float fontSize) {
		this();
		
		m_font = font;
		m_fontSize = fontSize;
	}

	/**
	 * Sets up the PDFProperties object with the padding given.
	 * 
	 * @param c
	 */
	public PDFProperties(CellPadding c) {
		this();

		m_cellPadding = c;
	}

	/**
	 * Sets up the PDFProperties with the border given
	 * 
	 * @param b
	 */
	public PDFProperties(PDFBorder b) {
		this();

		m_cellBorder = b;
	}

	/**
	 * Sets up the PDFProperties with the given text alignment, valign, font and font size.
	 * 
	 * @param t
	 * @param v
	 * @param font
	 * @param fontSize
	 */
	public PDFProperties(TextAlign t, VAlign v, Font font, float fontSize) {
		this();

		m_textAlign = t;
		m_vAlign = v;
		m_font = font;
		m_fontSize = fontSize;
	}

	/**
	 * Sets up the PDFProperties with the given text alignment and the given
	 * valign and border
	 * 
	 * @param t
	 * @param v
	 * @param b
	 */
	public PDFProperties(TextAlign t, VAlign v, PDFBorder b) {
		this();

		m_textAlign = t;
		m_vAlign = v;
		m_cellBorder = b;
	}

	/**
	 * Sets up the PDFProperties with the text align, valign, border and padding
	 * 
	 * @param t
	 * @param v
	 * @param b
	 * @param c
	 */
	public PDFProperties(TextAlign t, VAlign v, PDFBorder b, CellPadding c) {
		this();

		m_textAlign = t;
		m_vAlign = v;
		m_cellBorder = b;
		m_cellPadding = c;

	}
	
	/**
	 * Sets up the PDFProperties with text align, valign, border, padding, font and font size
	 * 
	 * @param t
	 * @param v
	 * @param b
	 * @param c
	 * @param font
	 * @param fontSize
	 */
	public PDFProperties(TextAlign t, VAlign v, PDFBorder b, CellPadding c, Font font, float fontSize) {
		this();

		m_textAlign = t;
		m_vAlign = v;
		m_cellBorder = b;
		m_cellPadding = c;
		m_font = font;
		m_fontSize = fontSize;
	}

	/**
	 * Sets the text alignment
	 * 
	 * @param t
	 * @return this object
	 */
	public PDFProperties textAlign(TextAlign t) {
		// Setters return this so calls chain, e.g. new PDFProperties().textAlign(t).vAlign(v).
		m_textAlign = t;
		return this;
	}

	/**
	 * Sets the vertical alignment value
	 * 
	 * @param v
	 * @return this object
	 */
	public PDFProperties vAlign(VAlign v) {
		m_vAlign = v;
		return this;
	}
	
	/**
	 * Sets the font
	 * 
	 * @param font
	 * @return this object
	 */
	public PDFProperties font(Font font) {
		m_font = font;
		return this;
	}
	
	/**
	 * Sets the font size
	 * 
	 * @param fontSize
	 * @return this object
	 */
	public PDFProperties fontSize(float fontSize) {
		m_fontSize = fontSize;
		return this;
	}

	/**
	 * Sets the cell padding
	 * 
	 * @param c
	 * @return this object
	 */
	public PDFProperties padding(CellPadding c) {
		m_cellPadding = c;
		return this;
	}

	/**
	 * Sets the border width
	 * 
	 * @param b
	 * @return this object
	 */
	public PDFProperties border(PDFBorder b) {
		m_cellBorder = b;
		return this;
	}
	
	/**
	 * Sets the column span
	 * 
	 * @param colspan
	 * @return
	 */
	public PDFProperties colspan(int colspan) {
		// Spans are not checked. Values below 1 are passed straight to the cell.
		m_colSpan = colspan;
		return this;
	}
	
	/**
	 * Sets the rowspan
	 * 
	 * @param rowspan
	 * @return
	 */
	public PDFProperties rowspan(int rowspan) {
		m_rowSpan = rowspan;
		return this;
	}
	
	/**
	 * Sets the colour
	 * 
	 * @param rgb
	 * @return
	 */
	public PDFProperties colour(RgbColor rgb) {
		m_rgb = rgb;
		return this;
	}
	
	/**
	 * Gets the TextAlign value
	 * 
	 * @return the TextAlign value
	 */
	public TextAlign getTextAlign() {
		return m_textAlign;
	}

	/**
	 * Gets the VAlign value
	 * 
	 * @return the VAlign value
	 */
	public VAlign getVAlign() {
		return m_vAlign;
	}

	/**
	 * Gets the CellPadding object
	 * 
	 * @return
	 */
	public CellPadding getCellPadding() {
		return m_cellPadding;
	}

	/**
	 * Gets the CellBorder
	 * 
	 * @return
	 */
	public PDFBorder getCellBorder() {
		return m_cellBorder;
	}
	
	/**
	 * Gets the font
	 * 
	 * @return
	 */
	public Font getFont() {
		return m_font;
	}
	
	/**
	 * Gets the font size
	 * 
	 * @return
	 */
	public float getFontSize() {
		return m_fontSize;
	}
	
	/** 
	 * Gets the number of columns to span over
	 * 
	 * @return
	 */
	public int getColspan() {
		return m_colSpan;
	}
	
	/**
	 * Gets the number of rows to span over
	 * 
	 * @return
	 */
	public int getRowspan() {
		return m_rowSpan;
	}
	
	/**
	 * Gets the RgbColor of the background
	 * 
	 * @return
	 */
	public RgbColor getRgb() {
		return m_rgb;
	}

	/**
	 * Applies these properties to the given cell
	 * 
	 * @param cell
	 *            the given cell
	 */
	public void applyCellProperties(Cell2 cell) {
		// Null style fields are skipped, so the cell keeps whatever alignment, padding, border and
		// background it already had.
		if (getCellBorder() != null) {
			setCellBorder(cell, getCellBorder());
		}
		if (getCellPadding() != null) {
			cell.setPadding(getCellPadding());
		}
		if (getTextAlign() != null) {
			cell.setAlign(getTextAlign());
		}
		if (getVAlign() != null) {
			cell.setVAlign(getVAlign());
		}
		if (getRgb() != null) {
			cell.setBackgroundColor(getRgb());
		}
		// Font, size and spans are always set. A cell styled this way therefore loses the table's
		// default font in favour of this object's font, and a null font is passed through.
		cell.setFont(getFont());
		cell.setFontSize(getFontSize());
		cell.setColumnSpan(getColspan());
		cell.setRowSpan(getRowspan());
	}

	/**
	 * Static method to set the border widths of the cell
	 * 
	 * @param cell
	 * @param border
	 */
	public static void setCellBorder(Cell2 cell, PDFBorder border) {
		// Only the widths of the four sides change. Border colour and style stay as the cell had
		// them.
		cell.getBorder().getTop().setWidth(border.getTop());
		cell.getBorder().getBottom().setWidth(border.getBottom());
		cell.getBorder().getLeft().setWidth(border.getLeft());
		cell.getBorder().getRight().setWidth(border.getRight());
	}
	
	/**
	 * A static utility method to provide consistent colour for an n/a or 'null' state
	 * 
	 * @return a RgbColor for grey
	 */
	public static RgbColor getNAColour() {
		// A new object is returned each call, so no caller can alter a shared instance.
		return new RgbColor(235, 235, 235); 
	}
	
}
