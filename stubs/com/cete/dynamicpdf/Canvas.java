/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

import com.cete.dynamicpdf.text.LineBreaker;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Draws on one PDF page in page coordinates: points from the page's top-left, y downwards. A null
 * colour is black.
 */
public final class Canvas {
	private final PDDocument doc;
	private final PDPageContentStream cs;
	private final float pageHeight;
	private final Map<Object, PDFont> fonts;

	Canvas(PDDocument doc, PDPageContentStream cs, float pageHeight, Map<Object, PDFont> fonts) throws IOException {
		this.doc = doc;
		this.cs = cs;
		this.pageHeight = pageHeight;
		this.fonts = fonts;
		cs.setLineCapStyle(2); // square ends, so that borders meet at the corners
	}

	private static float[] rgb(Color c) {
		return c == null ? new float[3] : c.rgb();
	}

	public void fill(float x, float y, float w, float h, Color c) throws IOException {
		float[] v = rgb(c);
		cs.setNonStrokingColor(v[0], v[1], v[2]);
		cs.addRect(x, pageHeight - y - h, w, h);
		cs.fill();
	}

	/** A line of the given width; none when the width is 0. */
	public void line(float x1, float y1, float x2, float y2, float width, Color c) throws IOException {
		if (width > 0) {
			float[] v = rgb(c);
			cs.setStrokingColor(v[0], v[1], v[2]);
			cs.setLineWidth(width);
			cs.moveTo(x1, pageHeight - y1);
			cs.lineTo(x2, pageHeight - y2);
			cs.stroke();
		}
	}

	public void image(byte[] data, float x, float y, float w, float h) throws IOException {
		cs.drawImage(PDImageXObject.createFromByteArray(doc, data, null), x, pageHeight - y - h, w, h);
	}

	/**
	 * Text broken into lines at width w, each line aligned in the box (x, y, w, h) and the block
	 * aligned vertically in it; lines beyond the box are drawn too.
	 */
	public void text(String text, Font f, float size, Color c, TextAlign align, VAlign vAlign, float x, float y,
			float w, float h) throws IOException {
		List<String> lines = LineBreaker.getDefault().lines(text, f, size, w);
		float[] v = rgb(c);
		float top = y + (h - lines.size() * f.lineHeight(size)) * (vAlign.getValue() - 1) / 2;
		cs.beginText();
		cs.setFont(f.load(doc, fonts), size);
		cs.setNonStrokingColor(v[0], v[1], v[2]);
		for (String line : lines) {
			float lx = x + (w - f.width(line, size)) * (align.getValue() - 1) / 2;
			cs.setTextMatrix(Matrix.getTranslateInstance(lx, pageHeight - top - f.ascent(size)));
			cs.showText(line);
			top += f.lineHeight(size);
		}
		cs.endText();
	}

	/** Turns what is drawn until restore() by the given degrees clockwise about (x, y). */
	public void rotate(float degrees, float x, float y) throws IOException {
		double a = Math.toRadians(-degrees), cos = Math.cos(a), sin = Math.sin(a);
		float px = x, py = pageHeight - y;
		cs.saveGraphicsState();
		cs.transform(new Matrix((float) cos, (float) sin, (float) -sin, (float) cos, (float) (px - px * cos + py * sin),
				(float) (py - px * sin - py * cos)));
	}

	public void restore() throws IOException {
		cs.restoreGraphicsState();
	}
}
