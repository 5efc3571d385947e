/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * A font. Its metrics come from the font data alone, so text is measured before any PDF exists
 * and with the same widths that it is drawn with.
 */
public abstract class Font {

	/** The built-in default font (standard Helvetica, not embedded). */
	public static final Font HELVETICA = new Font(null) {
	};

	private final TrueTypeFont ttf;
	private final CmapLookup cmap;
	/** Font units per point of size, ascent and line height in ems. */
	private final float unit, ascent, lineHeight;

	/** A TrueType font, or Helvetica when ttf is null (it shares Arial's vertical metrics). */
	protected Font(TrueTypeFont ttf) {
		this.ttf = ttf;
		try {
			cmap = ttf == null ? null : ttf.getUnicodeCmapLookup();
			unit = ttf == null ? 1000 : ttf.getUnitsPerEm();
			HorizontalHeaderTable hh = ttf == null ? null : ttf.getHorizontalHeader();
			ascent = hh == null ? .905f : hh.getAscender() / unit;
			lineHeight = hh == null ? 1.15f : (hh.getAscender() - hh.getDescender() + hh.getLineGap()) / unit;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text with tabs as spaces, no carriage returns and '?' for what this font cannot show. */
	public String clean(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\t') {
				c = ' ';
			}
			if (c != '\r') {
				sb.append(c == '\n' || shows(c) ? c : '?');
			}
		}
		return sb.toString();
	}

	private boolean shows(char c) {
		if (cmap != null) {
			return cmap.getGlyphId(c) != 0;
		}
		try {
			PDType1Font.HELVETICA.encode(String.valueOf(c));
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	/** The width of cleaned text at the given size. */
	public float width(String text, float size) {
		try {
			if (ttf == null) {
				return PDType1Font.HELVETICA.getStringWidth(text) / 1000 * size;
			}
			float w = 0;
			for (char c : text.toCharArray()) {
				w += ttf.getAdvanceWidth(cmap.getGlyphId(c));
			}
			return w / unit * size;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** From the top of a line to its baseline. */
	public float ascent(float size) {
		return ascent * size;
	}

	/** From one baseline to the next. */
	public float lineHeight(float size) {
		return lineHeight * size;
	}

	/** This font in the given document, embedded (as a subset) once per document. */
	PDFont load(PDDocument doc, Map<Object, PDFont> loaded) throws IOException {
		if (ttf == null) {
			return PDType1Font.HELVETICA;
		}
		PDFont f = loaded.get(ttf);
		if (f == null) {
			loaded.put(ttf, f = PDType0Font.load(doc, ttf, true));
		}
		return f;
	}
}
