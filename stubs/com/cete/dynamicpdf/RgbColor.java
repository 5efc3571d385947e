/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

/** A colour from red, green and blue values of 0 to 255. */
public class RgbColor extends Color {
	private final int r, g, b;

	public RgbColor(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	@Override
	float[] rgb() {
		return new float[] { r / 255f, g / 255f, b / 255f };
	}
}
