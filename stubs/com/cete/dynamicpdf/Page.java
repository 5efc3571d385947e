/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

import com.cete.dynamicpdf.pageelements.PageElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * A page with the same margin on every side. Its elements are placed from the top-left of the
 * body (inside the margins) and laid out when the document is drawn; they may reach past the body.
 */
public class Page {
	private final Dimensions dimensions;
	private final List<PageElement> elements = new ArrayList<>();

	public Page(PageSize size, float margins) {
		dimensions = new Dimensions(size.width, size.height, margins);
	}

	public Dimensions getDimensions() {
		return dimensions;
	}

	public List<PageElement> getElements() {
		return elements;
	}

	void draw(PDDocument doc, Map<Object, PDFont> fonts) throws IOException {
		PDPage page = new PDPage(new PDRectangle(dimensions.width, dimensions.height));
		doc.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
			Canvas canvas = new Canvas(doc, cs, dimensions.height, fonts);
			for (PageElement e : elements) {
				e.draw(canvas, dimensions.margin, dimensions.margin);
			}
		}
	}

	/** A width and height with the same margin on every side. */
	public static class Dimensions {
		private final float width, height, margin;

		Dimensions(float width, float height, float margin) {
			this.width = width;
			this.height = height;
			this.margin = margin;
		}

		public float getWidth() {
			return width;
		}

		public float getHeight() {
			return height;
		}

		public float getLeftMargin() {
			return margin;
		}

		public float getRightMargin() {
			return margin;
		}

		public float getTopMargin() {
			return margin;
		}

		public float getBottomMargin() {
			return margin;
		}

		/** The area inside the margins. */
		public Dimensions getBody() {
			return new Dimensions(width - 2 * margin, height - 2 * margin, 0);
		}
	}
}
